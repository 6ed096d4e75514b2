package com.privinia.ivest_control.domain.overview

import com.privinia.ivest_control.data.dto.DepositInfoDto

/**
 * Portfolio position row shared across UI cards.
 *
 * Numeric fields are nullable where the value may be absent
 * (price/qty/day/month/dayPct/monthPct).
 */
data class PositionRow(
    val group: String,
    val key: String,
    val ticker: String,
    val name: String,
    val qty: Double?,
    val price: Double?,
    val value: Double,
    val day: Double?,
    val dayPct: Double?,
    val pl: Double,
    val plPct: Double?,
    val month: Double?,
    val monthPct: Double?,
    val coupons: Double,
    val logoFigi: String,
    val accounts: List<String>,
    // Accumulated income for the position; null when unknown.
    val income: Double? = null,
    // Total P&L for the position; null when unknown.
    val plTotal: Double? = null,
    // Total return percent; null when unknown.
    val plTotalPct: Double? = null,

    // True when [income] is only a partial value.
    val incomePartial: Boolean = false,

    /**
     * Deposit details for the position; null when not provided.
     */
    val deposit: DepositInfoDto? = null,

    // True when the price carried for this position is a stale mark.
    val priceStale: Boolean = false,
    val bondKind: String = "",
)
