package com.privinia.ivest_control;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;

    public static int shortcut_bg = 0x7f020007;

    public static int widget_accent = 0x7f02000a;

    public static int widget_bg = 0x7f02000b;

    public static int widget_down = 0x7f02000c;

    public static int widget_muted = 0x7f02000d;

    public static int widget_panel2 = 0x7f02000e;

    public static int widget_text = 0x7f02000f;

    public static int widget_up = 0x7f020010;

    public static int widget_warn = 0x7f020011;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    public static int ic_shortcut_add = 0x7f040009;

    public static int ic_shortcut_add_bg = 0x7f04000a;

    public static int ic_shortcut_analytics = 0x7f04000b;

    public static int ic_shortcut_analytics_bg = 0x7f04000c;

    public static int ic_shortcut_calendar = 0x7f04000d;

    public static int ic_shortcut_calendar_bg = 0x7f04000e;

    public static int ic_shortcut_send = 0x7f04000f;

    public static int ic_shortcut_send_bg = 0x7f040010;

    public static int ic_widget_eye = 0x7f040011;

    public static int ic_widget_eye_off = 0x7f040012;

    public static int ic_widget_refresh = 0x7f040013;

    public static int widget_bg = 0x7f040021;

    public static int widget_button_bg = 0x7f040022;

    public static int widget_date_bg = 0x7f040023;

    public static int widget_donut_sample = 0x7f040024;

    public static int widget_dot = 0x7f040025;
  }

  public static final class id {
    private id() {}

    public static int row_day = 0x7f050053;

    public static int row_dot = 0x7f050054;

    public static int row_kind = 0x7f050055;

    public static int row_month = 0x7f050056;

    public static int row_name = 0x7f050057;

    public static int row_value = 0x7f050058;

    public static int widget_body = 0x7f050075;

    public static int widget_day = 0x7f050076;

    public static int widget_donut = 0x7f050077;

    public static int widget_eye = 0x7f050078;

    public static int widget_footer = 0x7f050079;

    public static int widget_label = 0x7f05007a;

    public static int widget_message = 0x7f05007b;

    public static int widget_pl = 0x7f05007c;

    public static int widget_refresh = 0x7f05007d;

    public static int widget_root = 0x7f05007e;

    public static int widget_rows = 0x7f05007f;

    public static int widget_title = 0x7f050080;

    public static int widget_total = 0x7f050081;
  }

  public static final class layout {
    private layout() {}

    public static int widget_analytics = 0x7f070009;

    public static int widget_analytics_preview = 0x7f07000a;

    public static int widget_header = 0x7f07000b;

    public static int widget_header_preview_analytics = 0x7f07000c;

    public static int widget_header_preview_payouts = 0x7f07000d;

    public static int widget_header_preview_portfolio = 0x7f07000e;

    public static int widget_payouts = 0x7f07000f;

    public static int widget_payouts_preview = 0x7f070010;

    public static int widget_portfolio = 0x7f070011;

    public static int widget_portfolio_preview = 0x7f070012;

    public static int widget_row_payout = 0x7f070013;

    public static int widget_row_portfolio = 0x7f070014;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;

    public static int shortcut_analytics = 0x7f090059;

    public static int shortcut_calendar = 0x7f09005a;

    public static int shortcut_report = 0x7f09005b;

    public static int shortcut_trade = 0x7f09005c;

    public static int wa_name1 = 0x7f090067;

    public static int wa_name2 = 0x7f090068;

    public static int wa_name3 = 0x7f090069;

    public static int wa_name4 = 0x7f09006a;

    public static int wa_value1 = 0x7f09006b;

    public static int wa_value2 = 0x7f09006c;

    public static int wa_value3 = 0x7f09006d;

    public static int wa_value4 = 0x7f09006e;

    public static int widget_analytics_description = 0x7f09006f;

    public static int widget_analytics_label = 0x7f090070;

    public static int widget_analytics_total = 0x7f090071;

    public static int widget_eye = 0x7f090072;

    public static int widget_payouts_description = 0x7f090073;

    public static int widget_payouts_label = 0x7f090074;

    public static int widget_portfolio_description = 0x7f090075;

    public static int widget_portfolio_label = 0x7f090076;

    public static int widget_refresh = 0x7f090077;

    public static int widget_sample_day = 0x7f090078;

    public static int widget_sample_pl = 0x7f090079;

    public static int widget_sample_total = 0x7f09007a;

    public static int wp_day1 = 0x7f09007b;

    public static int wp_day2 = 0x7f09007c;

    public static int wp_day3 = 0x7f09007d;

    public static int wp_kind1 = 0x7f09007e;

    public static int wp_kind2 = 0x7f09007f;

    public static int wp_kind3 = 0x7f090080;

    public static int wp_month1 = 0x7f090081;

    public static int wp_month2 = 0x7f090082;

    public static int wp_month3 = 0x7f090083;

    public static int wp_name1 = 0x7f090084;

    public static int wp_name2 = 0x7f090085;

    public static int wp_name3 = 0x7f090086;

    public static int wp_value1 = 0x7f090087;

    public static int wp_value2 = 0x7f090088;

    public static int wp_value3 = 0x7f090089;

    public static int wpp_name1 = 0x7f09008a;

    public static int wpp_name2 = 0x7f09008b;

    public static int wpp_name3 = 0x7f09008c;

    public static int wpp_name4 = 0x7f09008d;

    public static int wpp_value1 = 0x7f09008e;

    public static int wpp_value2 = 0x7f09008f;

    public static int wpp_value3 = 0x7f090090;

    public static int wpp_value4 = 0x7f090091;
  }

  public static final class style {
    private style() {}

    public static int Theme_Invest = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int network_security_config = 0x7f0c0002;

    public static int report_paths = 0x7f0c0003;

    public static int shortcuts = 0x7f0c0004;

    public static int widget_analytics_info = 0x7f0c0005;

    public static int widget_payouts_info = 0x7f0c0006;

    public static int widget_portfolio_info = 0x7f0c0007;
  }
}
