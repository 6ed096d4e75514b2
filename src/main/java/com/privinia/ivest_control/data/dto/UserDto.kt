/*
 * Serializable user record where every field has a default, so decoding still succeeds when a key
 * is absent; two fields map to snake_case keys.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Long = 0,
    val email: String = "",
    val name: String = "",
    @SerialName("email_verified") val emailVerified: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
