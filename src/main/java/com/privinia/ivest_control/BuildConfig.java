package com.privinia.ivest_control;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.investmentcontrol.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.5";
  public static final int VERSION_CODE = 6;
  public static final String PROD_SERVER_URL = "https://app-server.example";
  public static final String DEFAULT_SERVER_URL = "https://app-server.example";
  public static final String DEV_SERVER_URL = "";
  public static final boolean SERVER_CHOICE = false;
}
