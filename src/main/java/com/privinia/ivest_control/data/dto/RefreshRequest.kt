/*
 * Sends a refresh token under the JSON key refresh_token.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
) {
    /**
     * Omits the token from string output.
     */
    override fun toString(): String = "RefreshRequest(***)"
}
