/*
 * Immutable snapshot of the calendar screen: the shown month, selection, loaded data with its day
 * maps, active filters and load or error flags. Getters derive month-navigation limits, a message
 * about accounts without data, and which filters to show, all from these fields.
 */
package com.privinia.ivest_control.ui.calendar

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.domain.calendar.CalendarData
import com.privinia.ivest_control.domain.calendar.CalendarFilter
import com.privinia.ivest_control.domain.calendar.CalendarModel
import com.privinia.ivest_control.domain.calendar.DayInfo
import com.privinia.ivest_control.domain.i18n.tr
import java.time.LocalDate

/** UI state of the calendar screen. */
data class CalendarUiState(
    // Current date; the shown year and month default to it.
    val today: LocalDate,
    val year: Int = today.year,
    val month: Int = today.monthValue,
    val selected: LocalDate? = null,
    val data: CalendarData? = null,
    val days: Map<LocalDate, DayInfo> = emptyMap(),
    val allDays: Map<LocalDate, DayInfo> = emptyMap(),
    val filters: Set<String> = CalendarModel.ALL_FILTERS,
    val accounts: Set<String> = emptySet(),
    val warningSeq: Int = 0,
    val warning: String = "",
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val sessionError: ApiError? = null,
    val paid: Set<String> = emptySet(),
    val canceled: Set<String> = emptySet(),
) {
    // Navigation range: from January of the current year to December of the next year.
    val canPrev: Boolean get() = year * 12 + month > today.year * 12 + 1
    /**
     * Months are compared as year*12+month. With today in year Y, November of Y+1 gives
     * (Y+1)*12+11, below the bound, so true; December gives exactly the bound, so false.
     */
    val canNext: Boolean get() = year * 12 + month < (today.year + 1) * 12 + 12

    /**
     * Null when there is no data or its failed list is empty; otherwise the failed entries are
     * joined with ", " into the translated message.
     */
    val failedText: String?
        get() = data?.failed?.takeIf { it.isNotEmpty() }
            ?.let { tr("Нет данных по счетам: {0}", it.joinToString(", ")) }

    /**
     * Keeps the order of CalendarModel.FILTERS; non-optional filters always pass, while optional
     * ones pass only if their key appears among the present categories of the rows, which are
     * taken as empty when data is null.
     */
    val visibleFilters: List<CalendarFilter>
        get() = CalendarModel.FILTERS.filter { f ->
            f.key !in CalendarModel.OPTIONAL_FILTERS ||
                f.key in CalendarModel.presentCategories(data?.rows ?: emptyList())
        }
}
