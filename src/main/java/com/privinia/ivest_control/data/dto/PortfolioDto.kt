/*
 * Carries one portfolio through kotlinx JSON, mapping snake_case keys to camelCase properties.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; missing keys decode to defaults, e.g. a missing tax_regime becomes
 * "broker".
 */
@Serializable
data class PortfolioDto(
    val id: Long,
    val name: String = "",
    val broker: String = "",
    @SerialName("broker_title") val brokerTitle: String = "",
    val brand: String = "",
    @SerialName("tax_regime") val taxRegime: String = "broker",
    @SerialName("token_hint") val tokenHint: String = "",
    val sort: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
)
