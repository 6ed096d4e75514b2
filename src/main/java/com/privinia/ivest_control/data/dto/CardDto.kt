/*
 * A kotlinx.serialization data object for one card: its broker and brand, tax regime, current
 * value, day and month changes with percentages, profit and loss totals, income and invested
 * amount.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; missing keys take the defaults below, such as "broker"
 * for tax_regime. SerialName maps snake_case keys onto camelCase properties.
 */
@Serializable
data class CardDto(
    val id: Long,
    val name: String = "",
    val broker: String = "",
    @SerialName("broker_title") val brokerTitle: String = "",
    val brand: String = "",
    @SerialName("tax_regime") val taxRegime: String = "broker",
    val value: Double? = null,
    val day: Double? = null,
    @SerialName("day_pct") val dayPct: Double? = null,
    val month: Double? = null,
    @SerialName("month_pct") val monthPct: Double? = null,
    @SerialName("month_error") val monthError: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val cached: Boolean = false,
    val error: String? = null,
    val pl: Double? = null,
    val income: Double? = null,
    @SerialName("pl_total") val plTotal: Double? = null,
    @SerialName("pl_total_pct") val plTotalPct: Double? = null,
    @SerialName("income_partial") val incomePartial: Boolean = false,
    @SerialName("pl_total_basis") val plTotalBasis: String? = null,
    val invested: Double? = null,
)
