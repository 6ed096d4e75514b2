package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Password length limits and rule description. */
@Serializable
data class PasswordRulesDto(
    @SerialName("min_length") val minLength: Int = 10,
    @SerialName("max_length") val maxLength: Int = 128,
    val rules: String = "",
)
