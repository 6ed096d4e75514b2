package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка детализации актива. Все поля необязательны в JSON и имеют
 * значения по умолчанию.
 */
@Serializable
data class RowDto(
    val group: String = "",
    val key: String = "",
    val ticker: String = "",
    val name: String = "",
    val qty: Double? = null,
    val price: Double? = null,
    val value: Double = 0.0,
    val day: Double? = null,
    @SerialName("day_pct") val dayPct: Double? = null,
    val pl: Double = 0.0,
    @SerialName("pl_pct") val plPct: Double? = null,
    val month: Double? = null,
    @SerialName("month_pct") val monthPct: Double? = null,
    val coupons: Double = 0.0,
    @SerialName("logo_figi") val logoFigi: String = "",
    val accounts: List<Long> = emptyList(),
    /** null, если доход не пришёл — отличается от нулевого дохода. */
    val income: Double? = null,
    @SerialName("pl_total") val plTotal: Double? = null,
    @SerialName("pl_total_pct") val plTotalPct: Double? = null,
    /** true, если income/pl_total/pl_total_pct посчитаны не полностью. */
    @SerialName("income_partial") val incomePartial: Boolean = false,
    val deposit: DepositInfoDto? = null,
    @SerialName("price_stale") val priceStale: Boolean = false,
    @SerialName("bond_kind") val bondKind: String = "",
)
