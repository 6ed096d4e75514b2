package com.privinia.ivest_control.domain.calendar

/**
 * Группа событий календаря. [title] — подпись группы, [total] — итог по
 * [items], [approx] — итог приблизительный.
 */
data class DayGroup(
    val key: String,
    val title: String,
    val items: List<DayItem>,
    val total: Double,
    val approx: Boolean,
)
