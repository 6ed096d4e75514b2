package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire model for the calendar response.
 *
 * Backend keys that are snake_case carry an explicit [SerialName].
 */

@Serializable
data class CalendarDto(
    val today: String? = null,
    val horizon: String? = null,
    @SerialName("received_since") val receivedSince: String? = null,
    @Serializable(with = CalendarPortfolioListSerializer::class)
    val portfolios: List<CalendarPortfolioDto> = emptyList(),
    @Serializable(with = CalendarRowListSerializer::class)
    val rows: List<CalendarRowDto> = emptyList(),
    val rates: Map<String, Double?> = emptyMap(),
    val failed: List<Long> = emptyList(),
    @SerialName("missing_schedules") val missingSchedules: List<String> = emptyList(),
    @SerialName("no_amortization_schedule") val noAmortizationSchedule: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val cached: Boolean = false,
    @SerialName("generated_at") val generatedAt: String? = null,
)
