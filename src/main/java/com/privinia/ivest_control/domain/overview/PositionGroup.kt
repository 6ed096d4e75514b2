package com.privinia.ivest_control.domain.overview

/**
 * Группа позиций портфеля с агрегатами по входящим в неё строкам.
 */
data class PositionGroup(
    val key: String,
    val title: String,
    val value: Double,
    val day: Double?,
    val pl: Double,
    val plPct: Double?,
    val month: Double?,
    val monthPct: Double?,
    val monthPartial: Boolean,
    val rows: List<PositionRow>,
    val income: Double? = null,
    val plTotal: Double? = null,
    val plTotalPct: Double? = null,
    val incomePartial: Boolean = false,
)
