package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

/** Single-message response body. */
@Serializable
data class MessageDto(
    val message: String = "",
)
