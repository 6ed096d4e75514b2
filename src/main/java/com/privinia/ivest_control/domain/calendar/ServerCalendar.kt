/*
 * Converts a server calendar response into CalendarData. Each raw row with a known kind code and a
 * parseable date becomes a CalendarRow, with per-portfolio amounts re-keyed by portfolio name, and
 * the rows are sorted by date and then by name. The same response supplies the portfolio names,
 * exchange rates, today's date, portfolio order, failures and per-portfolio errors.
 */
package com.privinia.ivest_control.domain.calendar

import com.privinia.ivest_control.data.dto.CalendarDto
import java.time.LocalDate

/**
 * Сборка календаря из ответа сервера.
 */
object ServerCalendar {

    /**
     * fromDto drops any row whose code is not a key here.
     */
    val KIND_BY_CODE = mapOf(
            "coupon" to "Купон",
            "amortization" to "Амортизация",
            "maturity" to "Погашение",
            "offer" to "Оферта",
            "dividend" to "Дивиденд",
            "dividend_cutoff" to "Отсечка",
            "fund_payment" to "Выплата по фонду",
            "interest" to "Проценты по вкладу",
            "capitalization" to "Капитализация",
            "deposit_end" to "Возврат вклада",
            "report" to "Отчёт",
    )

    /**
     * Only the first ten characters are parsed as an ISO date, so a timestamp with a time part
     * reduces to its date. Null, empty or unparseable text gives null instead of throwing.
     */
    fun date(value: String?): LocalDate? {
        if (value.isNullOrEmpty()) return null
        return runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
    }

    /**
     * Null amounts count as zero. Ids without a known name stay as keys, and ids sharing a name
     * merge: ids 1 and 2 both named X with 100 and 50 give X=150.
     */
    private fun byName(
            mapping: Map<String, Double?>?,
            names: Map<String, String>
    ): Map<String, Double> {
        val out = LinkedHashMap<String, Double>()
        for ((pid, amt) in mapping ?: emptyMap()) {
            val name = names[pid] ?: pid
            out[name] = (out[name] ?: 0.0) + (amt ?: 0.0)
        }
        return out
    }

    fun fromDto(dto: CalendarDto, fallbackToday: LocalDate = LocalDate.now()): CalendarData {
        // Имена портфелей — из того же ответа.
        val portName = dto.portfolios.associate { it.id.toString() to it.name }
        // Rows are silently skipped when their kind or date is unusable, so the result can be
        // shorter than dto.rows.
        val rows = dto.rows.mapNotNull { r ->
            val kind = KIND_BY_CODE[r.kind] ?: return@mapNotNull null
            val d = date(r.date) ?: return@mapNotNull null
            CalendarRow(
                    date = d,
                    kind = kind,
                    name = r.name.ifEmpty { r.isin },
                    isin = r.isin,
                    currency = r.currency.ifEmpty { "RUB" }.uppercase(),
                    amount = r.amount,
                    qty = r.qty,
                    byAccount = byName(r.byPortfolio, portName),
                    nominal = r.nominal,
                    received = r.received,
                    paid = if (r.received) byName(r.paid, portName) else null,
                    expected = r.expected == true,
                    recordDate = r.recordDate,
                    paymentKnown = r.paymentKnown ?: true,
                    paymentEstimated = r.paymentEstimated == true,
                    paymentDate = r.paymentDate,
                    period = r.period?.let { p -> ReportPeriod(p.year, p.num, p.type) },
            )
        }.sortedWith(compareBy({ it.date }, { it.name }))

        // Rates with null or zero values are dropped, and their codes are upper-cased to match row
        // currencies. A missing today falls back to fallbackToday.
        return CalendarData(
                rows = rows,
                rates = dto.rates
                        .mapNotNull { (k, v) ->
                            if (v != null && v != 0.0) k.uppercase() to v else null
                        }
                        .toMap(),
                today = date(dto.today) ?: fallbackToday,
                order = dto.portfolios.map { it.name },
                failed = dto.failed.map { portName[it.toString()] ?: it.toString() },
                missing = dto.missingSchedules,
                noAmort = dto.noAmortizationSchedule,
                errors = dto.portfolios
                        .mapNotNull { p ->
                            val e = p.error
                            // Only portfolios with a non-empty error appear. If two portfolios
                            // share a name, toMap keeps the later one.
                            if (e.isNullOrEmpty()) null else p.name to e
                        }
                        .toMap(),
        )
    }
}
