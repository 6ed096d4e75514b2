package com.privinia.ivest_control.domain.format

/** Value object for the month computations. */
data class MonthResult(
    val pl: Double,
    val pct: Double? = null,
    val coupons: Double = 0.0,
    val unknown: List<String> = emptyList(),
)
