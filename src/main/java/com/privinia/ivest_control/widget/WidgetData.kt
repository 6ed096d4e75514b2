package com.privinia.ivest_control.widget

import com.privinia.ivest_control.data.dto.CalendarDto
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.domain.calendar.CalendarModel
import com.privinia.ivest_control.domain.calendar.ServerCalendar
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import java.time.LocalDate

/**
 * Чистое отображение ответа сервера в снимок виджета + склейка
 * обновлений двух источников.
 */
object WidgetData {

    /** Сколько ближайших выплат буферим в снимке. */
    const val PAYOUTS_MAX = 12

    /**
     * Суммы, дневные изменения, портфели и доли — из обзора.
     * Доли берутся из группы "all", только положительные, по убыванию.
     */
    fun withOverview(
        old: WidgetSnapshot,
        dto: OverviewDto,
        colorChoices: Map<Long, String?>,
        nowMs: Long,
    ): WidgetSnapshot {
        val total = dto.total
        // A portfolio counts as errored only when it has an error and no value. An error with a
        // value still shows the value.
        val portfolios = dto.portfolios.mapIndexed { index, card ->
            WidgetPortfolio(
                name = card.name,
                color = PortfolioColor.resolve(colorChoices[card.id], index).argb,
                value = card.value,
                day = card.day,
                error = card.error != null && card.value == null,
            )
        }
        // copy keeps the payout fields, so a calendar refresh and an overview refresh never
        // overwrite each other.
        return old.copy(
            signedIn = true,
            updatedAtMs = nowMs,
            value = total?.value,
            day = total?.day,
            plTotal = total?.plTotal,
            // База P&L берётся только при базисе "invested", иначе её нет.
            invested = total?.takeIf { it.plTotalBasis == "invested" }?.plTotalBase,
            portfolios = portfolios,
            classes = dto.groups["all"].orEmpty()
                .filter { it.value > 0 } // нулевые/отрицательные доли не рисуем
                .sortedByDescending { it.value }
                .map { WidgetShare(key = it.key, title = it.title, value = it.value) },
            failed = false,
        )
    }

    /**
     * Ближайшие выплаты — из календаря: минус подтверждённые (paid),
     * минус отменённые (canceled) и минус события с kind из NOT_MONEY.
     */
    fun withCalendar(
        old: WidgetSnapshot,
        dto: CalendarDto,
        paid: Set<String>,
        canceled: Set<String>,
        nowMs: Long,
        today: LocalDate = LocalDate.now(),
    ): WidgetSnapshot {
        // Only the payout fields change here, and the overview fields stay as they were.
        return old.copy(payouts = payouts(dto, paid, canceled, today), payoutsAtMs = nowMs)
    }

    fun payouts(
        dto: CalendarDto,
        paid: Set<String>,
        canceled: Set<String>,
        today: LocalDate,
    ): List<WidgetPayout> {
        val cal = ServerCalendar.fromDto(dto, today)
        val days = CalendarModel
            .buildDays(cal.rows, cal.rates, cal.order)
        // Sorting by date before take keeps the nearest PAYOUTS_MAX payouts. Filtering happens
        // first, so skipped events do not use up slots.
        return days
            .filterKeys { !it.isBefore(cal.today) }
            .toSortedMap()
            .flatMap { (date, day) ->
                day.items
                    // Пропускаем не денежные события и уже полученные.
                    .filter { it.kind !in CalendarModel.NOT_MONEY && !it.received }
                    .filter {
                        // Paid and canceled marks share one key format, so either one hides the
                        // payout.
                        val key = CalendarModel.paidKey(date, it)
                        key !in paid && key !in canceled
                    }
                    .map { WidgetPayout(date = date.toString(), name = it.name, kind = it.kind, rub = it.rub, approx = it.approx) }
            }
            .take(PAYOUTS_MAX)
    }

    /**
     * Сохранённые цвета портфелей (ключи вида "serverUrl|id")
     * → {portfolioId: pickKey} для PortfolioColor.resolve.
     */
    fun colorChoices(saved: Map<String, String>, serverUrl: String): Map<Long, String?> {
        // The trailing "|" keeps server "a" from picking up keys of server "ab".
        val prefix = "$serverUrl|"
        return saved.entries
            .mapNotNull { (key, value) ->
                if (!key.startsWith(prefix)) return@mapNotNull null
                // Keys whose rest is not a number are dropped. "srv|007" and "srv|7" both become
                // 7, and toMap keeps the later entry.
                key.removePrefix(prefix).toLongOrNull()?.let { it to value }
            }
            .toMap()
    }
}
