/*
 * Carries one trade as serializable data, with date and kind kept as plain strings.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

/**
 * Absent currency, fee and note decode as RUB, 0.0 and empty.
 */
@Serializable
data class TradeDto(
    val id: Long,
    val date: String,
    val kind: String,
    val symbol: String,
    val quantity: Double,
    val price: Double,
    val currency: String = "RUB",
    val fee: Double = 0.0,
    val note: String = "",
)
