package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `total` block: value, day and month changes, P/L and income, all optional.
 */
@Serializable
data class TotalDto(
    val value: Double? = null,
    val day: Double? = null,
    @SerialName("day_pct")
    val dayPct: Double? = null,
    val month: Double? = null,
    @SerialName("month_pct")
    val monthPct: Double? = null,
    @SerialName("month_partial")
    val monthPartial: Boolean = false,
    val pl: Double? = null,
    val income: Double? = null,
    @SerialName("pl_total")
    val plTotal: Double? = null,
    @SerialName("pl_total_pct")
    val plTotalPct: Double? = null,
    @SerialName("income_partial")
    val incomePartial: Boolean = false,
    @SerialName("pl_total_basis")
    val plTotalBasis: String? = null,
    @SerialName("pl_total_base")
    val plTotalBase: Double? = null,
)
