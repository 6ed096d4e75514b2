/*
 * Holds one broker trade for kotlinx serialization; an omitted name decodes as empty and an
 * omitted currency as RUB.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class BrokerTradeDto(
    val date: String,
    val kind: String,
    val symbol: String,
    val name: String = "",
    val quantity: Double,
    val price: Double,
    val currency: String = "RUB",
)
