/*
 * Draws the three home-screen widget kinds with RemoteViews, using a snapshot kept in WidgetStore.
 * onOverview saves an overview into that snapshot. updateAll then looks up the placed widget ids
 * of each provider and calls render for each one. render sets the language from the snapshot and
 * chooses a layout. It then fills the header and shows either a status message or the section body
 * for the kind. Last, it sets the footer and the tap target and pushes the views to the
 * AppWidgetManager. The header buttons send broadcasts to WidgetActionReceiver, and a tap on the
 * root opens the app on a screen keyed by the kind.
 */
package com.privinia.ivest_control.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import com.privinia.ivest_control.R
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.domain.calendar.CalendarModel
import com.privinia.ivest_control.domain.format.pyFixed
import com.privinia.ivest_control.domain.format.pyFixedRu
import com.privinia.ivest_control.domain.format.rub
import com.privinia.ivest_control.domain.format.shown
import com.privinia.ivest_control.domain.format.dayChangeText
import com.privinia.ivest_control.domain.format.totalChangeText
import com.privinia.ivest_control.domain.format.monthName
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.Lang
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.AnalyticsModel
import com.privinia.ivest_control.ui.analytics.classColor
import com.privinia.ivest_control.ui.main.LaunchRequests
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Рендерер всех трёх виджетов на [RemoteViews]. Данные берутся из
 * [WidgetStore]: [onOverview] сохраняет свежий снимок и перерисовывает
 * все размещённые виджеты.
 */
object InvestWidgets {

    /**
     * The kind picks the layout, the title, the body section, which timestamp the footer uses and
     * the screen the root tap opens.
     */
    enum class Kind { PORTFOLIO, PAYOUTS, ANALYTICS }

    /** Снимок выплат старше этого срока запускает фоновое обновление. */
    private const val PAYOUTS_STALE_MS = 30L * 60_000

    /**
     * Fixed dp budgets that turn the widget height into a row count. For a height of 110 dp, (110
     * - 66) / 20 = 2 portfolio rows and (110 - 66) / 42 = 1 payout row.
     */
    private const val HEADER_FOOTER_DP = 66
    private const val PAYOUT_ROW_DP = 42
    private const val PORTFOLIO_ROW_DP = 20

    /** Сохраняет новый снимок обзора и перерисовывает виджеты. */
    fun onOverview(context: Context, dto: OverviewDto, colorChoices: Map<Long, String>) {
        // One clock reading serves both as the stored time and as the base of the staleness check,
        // so the two stay in step.
        val now = System.currentTimeMillis()
        val snap = WidgetStore.update(context) { WidgetData.withOverview(it, dto, colorChoices, now) }
        updateAll(context)
        // A background refresh is scheduled only when a payouts widget is placed, the payouts
        // snapshot is more than 30 minutes old and no refresh is running. A payoutsAtMs of 0
        // always counts as stale.
        if (hasPayouts(context) && now - snap.payoutsAtMs > PAYOUTS_STALE_MS && !snap.refreshing) {
            WidgetRefresh.schedule(context, false, true)
        }
    }

    /** Очищает снимок и перерисовывает виджеты в состояние «войдите». */
    fun onSignedOut(context: Context) {
        WidgetStore.signOut(context)
        // Redraws after the clear so that every placed widget reflects the cleared snapshot.
        updateAll(context)
    }

    /** Размещён ли хоть один виджет выплат. */
    fun hasPayouts(context: Context): Boolean =
        ids(context, PayoutsWidgetProvider::class.java).isNotEmpty()

    /** Перерисовать все размещённые виджеты из хранимого снимка. */
    fun updateAll(context: Context) {
        // Without a manager nothing is drawn.
        val mgr = AppWidgetManager.getInstance(context) ?: return
        for (id in ids(context, PortfolioWidgetProvider::class.java)) render(context, mgr, id, Kind.PORTFOLIO)
        for (id in ids(context, PayoutsWidgetProvider::class.java)) render(context, mgr, id, Kind.PAYOUTS)
        for (id in ids(context, AnalyticsWidgetProvider::class.java)) render(context, mgr, id, Kind.ANALYTICS)
    }

    /**
     * Falls back to an empty array when there is no manager, so callers can loop without a null
     * check.
     */
    private fun ids(context: Context, provider: Class<*>): IntArray =
        AppWidgetManager.getInstance(context)
            ?.getAppWidgetIds(ComponentName(context, provider))
            ?: IntArray(0)

    /** Собирает [RemoteViews] виджета с учётом его максимальной высоты. */
    fun render(context: Context, manager: AppWidgetManager, widgetId: Int, kind: Kind) {
        val snap = WidgetStore.load(context)
        // The language is a global setting and must be set before any tr call below. Any stored
        // code other than the EN code gives Russian.
        I18n.lang = if (snap.lang == Lang.EN.code) Lang.EN else Lang.RU

        val pkg = context.packageName
        val layout = when (kind) {
            Kind.PORTFOLIO -> R.layout.widget_portfolio
            Kind.PAYOUTS -> R.layout.widget_payouts
            Kind.ANALYTICS -> R.layout.widget_analytics
        }
        val views = RemoteViews(pkg, layout)
        // The widget's max height option decides how many rows fit. A missing or non-positive
        // value falls back to 110 dp.
        val heightDp = manager.getAppWidgetOptions(widgetId)
            ?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)?.takeIf { it > 0 } ?: 110

        header(context, views, snap, kind)

        // The first matching case wins, so the sign-in check comes before the data checks. Payouts
        // depend on their own timestamp rather than updatedAtMs. For example, a signed-in payouts
        // widget with payoutsAtMs 0 shows "Обновляю…" while refreshing.
        val message = when {
            !snap.signedIn -> tr("Откройте приложение и войдите")
            kind != Kind.PAYOUTS && snap.updatedAtMs == 0L -> tr("Откройте приложение, чтобы загрузить данные")
            kind == Kind.ANALYTICS && snap.classes.isEmpty() -> tr("Позиций нет")
            kind == Kind.PAYOUTS && snap.payoutsAtMs == 0L ->
                tr(if (snap.refreshing) "Обновляю…" else "Откройте приложение, чтобы загрузить данные")
            kind == Kind.PAYOUTS && snap.payouts.isEmpty() -> tr("Ближайших выплат нет")
            else -> null
        }
        // The payouts layout hides its rows container, while the other layouts hide widget_body.
        // In each case the message takes the body's place.
        val body = if (kind == Kind.PAYOUTS) R.id.widget_rows else R.id.widget_body
        views.setViewVisibility(R.id.widget_message, if (message != null) View.VISIBLE else View.GONE)
        views.setViewVisibility(body, if (message != null) View.GONE else View.VISIBLE)
        if (message != null) views.setTextViewText(R.id.widget_message, message)

        // The sections are filled only when no message is shown.
        if (message == null) when (kind) {
            Kind.PORTFOLIO -> portfolio(context, views, snap, heightDp)
            Kind.PAYOUTS -> payouts(context, views, snap, heightDp)
            Kind.ANALYTICS -> analytics(context, views, snap, heightDp)
        }

        views.setTextViewText(R.id.widget_footer, footer(snap, kind))
        // The footer stays hidden while signed out, even though its text is set above.
        views.setViewVisibility(R.id.widget_footer, if (snap.signedIn) View.VISIBLE else View.GONE)

        // A tap anywhere on the widget opens the app on the screen that matches the kind.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            openApp(context, when (kind) {
                Kind.PORTFOLIO -> "all"
                Kind.PAYOUTS -> "calendar"
                Kind.ANALYTICS -> "analytics"
            }),
        )
        manager.updateAppWidget(widgetId, views)
    }

    // ── Секции ───────────────────────────────────────────────────────────

    private fun header(context: Context, v: RemoteViews, s: WidgetSnapshot, kind: Kind) {
        v.setTextViewText(R.id.widget_title, tr(when (kind) {
            Kind.PORTFOLIO -> "Мои портфели"
            Kind.PAYOUTS -> "Ближайшие выплаты"
            Kind.ANALYTICS -> "Аналитика"
        }))
        // The eye icon shows the current hidden flag, and tapping it sends the toggle broadcast.
        v.setImageViewResource(R.id.widget_eye, if (s.hidden) R.drawable.ic_widget_eye_off else R.drawable.ic_widget_eye)
        v.setOnClickPendingIntent(R.id.widget_eye, action(context, "ru.investmentcontrol.widget.TOGGLE_HIDDEN"))
        v.setOnClickPendingIntent(R.id.widget_refresh, action(context, "ru.investmentcontrol.widget.REFRESH"))
        // The refresh button is dimmed to alpha 90 while a refresh is running and fully opaque
        // otherwise.
        v.setInt(R.id.widget_refresh, "setImageAlpha", if (s.refreshing) 90 else 255)
    }

    private fun portfolio(context: Context, v: RemoteViews, s: WidgetSnapshot, heightDp: Int) {
        val h = s.hidden
        val total = s.value
        // A null total shows a dash. Otherwise the amount goes through shown together with the
        // hidden flag.
        v.setTextViewText(R.id.widget_total, if (total == null) "—" else shown(rub(total), h))

        val day = dayChangeText(s.value, s.day)
        v.setTextViewText(R.id.widget_day, shown(day.text, h))
        textColor(context, v, R.id.widget_day, day.tone)

        val pl = totalChangeText(s.value, s.plTotal, s.invested)
        v.setTextViewText(R.id.widget_pl, shown(pl.text, h))
        textColor(context, v, R.id.widget_pl, pl.tone)

        // The old rows are cleared first so that repeated renders do not stack rows.
        v.removeAllViews(R.id.widget_rows)
        // At least one and at most 12 portfolio rows are shown, whatever the height.
        val cap = ((heightDp - HEADER_FOOTER_DP) / PORTFOLIO_ROW_DP).coerceIn(1, 12)
        for (p in s.portfolios.take(cap)) {
            val row = RemoteViews(context.packageName, R.layout.widget_row_portfolio)
            row.setInt(R.id.row_dot, "setColorFilter", p.color.toInt())
            row.setTextViewText(R.id.row_name, p.name)
            val pv = p.value
            row.setTextViewText(
                R.id.row_value,
                if (p.error || pv == null) tr("нет данных") else shown(rub(pv), h),
            )
            // Rows with an error or no value use the muted tone. The others use the default text
            // color.
            textColor(context, row, R.id.row_value, if (p.error || pv == null) Tone.MUTED else null)
            v.addView(R.id.widget_rows, row)
        }
    }

    private fun analytics(context: Context, v: RemoteViews, s: WidgetSnapshot, heightDp: Int) {
        val total = s.classes.sumOf { it.value }
        // Each share is a percentage of the sum. For values 300 and 100 the shares are 75.0 and
        // 25.0. When the sum is not positive, every share is 0.0, which avoids a division by zero.
        val shares = s.classes.map { it.key to (if (total > 0) it.value / total * 100 else 0.0) }
        v.setImageViewBitmap(R.id.widget_donut, donut(shares))
        v.setTextViewText(R.id.widget_label, tr("Всего"))
        v.setTextViewText(R.id.widget_total, shown(rub(total), s.hidden))

        v.removeAllViews(R.id.widget_rows)
        // The analytics list is capped between 1 and 10 rows.
        val cap = ((heightDp - HEADER_FOOTER_DP) / PORTFOLIO_ROW_DP).coerceIn(1, 10)
        // The zip keeps each class aligned with its own share.
        for ((c, pair) in s.classes.zip(shares).take(cap)) {
            val row = RemoteViews(context.packageName, R.layout.widget_row_portfolio)
            row.setInt(R.id.row_dot, "setColorFilter", classColor(c.key).toArgb())
            row.setTextViewText(R.id.row_name, tr(c.title))
            val pct = pair.second
            // Always one decimal place, using the English or Russian formatter according to the
            // current language.
            val pctStr = if (I18n.isEn) pyFixed(pct, 1) else pyFixedRu(pct, 1)
            row.setTextViewText(R.id.row_value, "$pctStr%")
            v.addView(R.id.widget_rows, row)
        }
    }

    /** Кольцевая диаграмма долей классов, отрисованная в [Bitmap] для [RemoteViews]. */
    private fun donut(shares: List<Pair<String, Double>>): Bitmap {
        // The square rect is 439.2 wide, with its centre at y 229.6. Starting at 180° and sweeping
        // clockwise draws the upper half-ring. With a 40.8 stroke (20.4 on each side), the outer
        // edge spans x 0 to 480 and reaches y 250 exactly, so the 480×250 bitmap holds the
        // half-ring without clipping.
        val w = 480; val h = 250
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val rect = RectF(20.399994f, 10f, 459.6f, 449.2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 40.8f
        }
        val sweeps = AnalyticsModel.arcSweeps(shares.map { it.second })
        var start = 180f
        for ((share, sweep) in shares.zip(sweeps)) {
            // Zero sweeps are skipped, so an empty class adds neither an arc nor a gap.
            if (sweep <= 0f) continue
            paint.color = classColor(share.first).toArgb()
            canvas.drawArc(rect, start, sweep, false, paint)
            // Each drawn arc is followed by a 1.6° gap before the next one starts.
            start += 1.6f + sweep
        }
        return bmp
    }

    private fun payouts(context: Context, v: RemoteViews, s: WidgetSnapshot, heightDp: Int) {
        v.removeAllViews(R.id.widget_rows)
        // Payout rows are taller, so fewer fit. The count is kept between 1 and 12.
        val cap = ((heightDp - HEADER_FOOTER_DP) / PAYOUT_ROW_DP).coerceIn(1, 12)
        val today = LocalDate.now()
        for (p in s.payouts.take(cap)) {
            val row = RemoteViews(context.packageName, R.layout.widget_row_payout)
            // A date that cannot be parsed becomes null. The day cell is then blank and the month
            // cell shows the raw string.
            val d = runCatching { LocalDate.parse(p.date) }.getOrNull()
            row.setTextViewText(R.id.row_day, d?.dayOfMonth?.toString() ?: "")
            row.setTextViewText(
                R.id.row_month,
                when {
                    d == null -> p.date
                    d == today -> tr("сегодня")
                    else -> monthName(d.monthValue).take(3).let { if (I18n.isEn) it else it.lowercase() }
                },
            )
            val group = CalendarModel.category(p.kind)
            // The dot is tinted only when the payout's group has a color.
            CalendarModel.GROUP_COLORS[group]?.let { row.setInt(R.id.row_dot, "setColorFilter", it.toInt()) }
            row.setTextViewText(R.id.row_name, p.name)
            row.setTextViewText(R.id.row_kind, tr(p.kind))
            // A missing amount shows a dash. Approximate amounts get "≈ " and exact ones get "+".
            val amount = p.rub
            row.setTextViewText(
                R.id.row_value,
                if (amount == null) "—" else (if (p.approx) "≈ " else "+") + shown(rub(amount), s.hidden),
            )
            v.addView(R.id.widget_rows, row)
        }
    }

    /**
     * A running refresh comes first, then a failure, and only then the update time. A time of 0
     * gives an empty footer.
     */
    private fun footer(s: WidgetSnapshot, kind: Kind): String = when {
        s.refreshing -> tr("Обновляю…")
        s.failed -> tr("Не обновилось — нет связи с сервером")
        else -> {
            // Виджет выплат показывает время снимка выплат, остальные (их данные из обзора) — время снимка портфелей.
            val ms = if (kind == Kind.PAYOUTS) s.payoutsAtMs else s.updatedAtMs
            if (ms == 0L) "" else {
                val z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                // A snapshot from today shows only the time, such as "14:05". Older ones add the
                // date, such as "03.11 14:05".
                val stamp = if (z.toLocalDate() == LocalDate.now()) HHMM.format(z) else DDMM_HHMM.format(z)
                tr("Обновлено {0}", stamp)
            }
        }
    }

    private fun textColor(context: Context, v: RemoteViews, id: Int, tone: Tone?) {
        val res = when (tone) {
            Tone.UP -> R.color.widget_up
            Tone.DOWN -> R.color.widget_down
            Tone.WARN -> R.color.widget_warn
            Tone.MUTED -> R.color.widget_muted
            null -> R.color.widget_text
        }
        // On Android S and later the color resource is passed as a color state list. Older
        // versions resolve it to a single color int here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.setColorStateList(id, "setTextColor", res)
        } else {
            v.setTextColor(id, ContextCompat.getColor(context, res))
        }
    }

    // ── PendingIntent'ы ──────────────────────────────────────────────────

    /** Открывает приложение на экране [screen]. */
    fun openApp(context: Context, screen: String): PendingIntent =
        PendingIntent.getActivity(
            context, screen.hashCode(),
            LaunchRequests.intent(context, screen),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * The request code is the action's hashCode, so each action keeps its own PendingIntent.
     * FLAG_UPDATE_CURRENT reuses it on later renders, and FLAG_IMMUTABLE prevents the intent from
     * being changed by whoever fires it.
     */
    private fun action(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, action.hashCode(),
            Intent(context, WidgetActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Formatters for the footer timestamps, which are shown in the system default time zone.
     */
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
    private val DDMM_HHMM = DateTimeFormatter.ofPattern("dd.MM HH:mm")
}
