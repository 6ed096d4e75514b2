/*
 * Deserializes a JSON token response, mapping its snake_case keys onto these properties.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only accessToken and refreshToken must be present; absent expiry fields decode as 0, tokenType
 * as bearer and user as null.
 */
@Serializable
class TokensDto(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String = "bearer",
    @SerialName("expires_in") val expiresIn: Long = 0,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("refresh_expires_in") val refreshExpiresIn: Long = 0,
    val user: UserDto? = null,
) {
    // toString не раскрывает токены
    override fun toString(): String = "TokensDto(expiresIn=$expiresIn, user=$user)"
}
