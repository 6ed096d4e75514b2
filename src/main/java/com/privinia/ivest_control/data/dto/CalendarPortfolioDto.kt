/*
 * Serializable portfolio record: only id must be present when decoding, and the other fields fall
 * back to their defaults.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CalendarPortfolioDto(
    val id: Long,
    val name: String = "",
    val broker: String = "",
    val error: String? = null,
)
