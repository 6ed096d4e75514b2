/*
 * Decides Russian working days. A year's holidays are January 1–8 plus fixed dates. A fixed date
 * on a weekend is carried to the next day that is neither a weekend nor already a holiday. Sets
 * are cached per year and used by isWorkday and nextWorkday.
 */
package com.privinia.ivest_control.domain.calendar

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

/** Рабочие дни с учётом праздников РФ. */
object WorkDays {
    // month, day — фиксированные праздники РФ
    private val FIXED =
            listOf(
                    2 to 23,
                    3 to 8,
                    5 to 1,
                    5 to 9,
                    6 to 12,
                    11 to 4,
            )
    /**
     * Holiday sets keyed by year, built on first request.
     */
    private val cache = ConcurrentHashMap<Int, Set<LocalDate>>()
    private fun weekend(d: LocalDate) =
            d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY

    fun holidays(year: Int): Set<LocalDate> = cache.getOrPut(year) {
        val h = LinkedHashSet<LocalDate>()
        for (d in 1..8) h.add(LocalDate.of(year, 1, d))
        val fixed = FIXED.map { LocalDate.of(year, it.first, it.second) }
        h.addAll(fixed)
        // фикс-даты на выходные переезжают на следующий рабочий
        for (f in fixed.filter(::weekend)) {
            var s = f.plusDays(1)
            // Skipping days already in h stops two carried-over dates from landing on the same
            // day.
            while (weekend(s) || s in h) s = s.plusDays(1)
            h.add(s)
        }
        h
    }

    fun isWorkday(d: LocalDate): Boolean = !weekend(d) && d !in holidays(d.year)
    fun nextWorkday(d: LocalDate): LocalDate {
        var x = d
        // When the search crosses into a new year, it uses that year's holiday set.
        while (!isWorkday(x)) x = x.plusDays(1)
        return x
    }
}
