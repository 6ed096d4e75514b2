/*
 * Serializable report file: a filename, a content type read from the JSON key content_type, and
 * its data as a string.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportDto(
    val filename: String,
    @SerialName("content_type") val contentType: String,
    val data: String,
)
