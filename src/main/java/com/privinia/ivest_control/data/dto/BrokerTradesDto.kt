/*
 * Decodes a trade list, empty if absent, and the optional next_before key into nextBefore, which
 * is null if missing.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrokerTradesDto(
    val trades: List<BrokerTradeDto> = emptyList(),
    @SerialName("next_before") val nextBefore: String? = null,
)
