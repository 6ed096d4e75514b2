/*
 * Holds one trade's details for kotlinx serialization, and currency, fee and note take their
 * defaults when the input omits them.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TradeRequest(
    val date: String,
    val kind: String,
    val symbol: String,
    val quantity: Double,
    val price: Double,
    val currency: String = "RUB",
    val fee: Double = 0.0,
    val note: String = ""
)
