/*
 * Holds one group decoded from JSON with kotlinx.serialization, where snake_case JSON names map to
 * camelCase properties.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only key is required; any other missing field decodes to its default (empty, zero, null, false
 * or empty list), and rows is read through RowListSerializer.
 */
@Serializable
data class GroupDto(
    val key: String,
    val title: String = "",
    val value: Double = 0.0,
    val day: Double? = null,
    val pl: Double = 0.0,
    @SerialName("pl_pct") val plPct: Double? = null,
    val month: Double? = null,
    @SerialName("month_pct") val monthPct: Double? = null,
    @SerialName("month_partial") val monthPartial: Boolean = false,
    @Serializable(with = RowListSerializer::class) val rows: List<RowDto> = emptyList(),
    val income: Double? = null,
    @SerialName("pl_total") val plTotal: Double? = null,
    @SerialName("pl_total_pct") val plTotalPct: Double? = null,
    @SerialName("income_partial") val incomePartial: Boolean = false,
)
