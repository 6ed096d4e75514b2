/*
 * Serializable logo fields, each defaulting to empty so absent keys still decode.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogoDto(
    val url: String = "",
    val color: String = "",
    val path: String = ""
)
