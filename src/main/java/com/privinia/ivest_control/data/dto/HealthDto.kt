/*
 * Serializable health response with status and version strings, both empty when missing from
 * decoded input.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthDto(val status: String = "", val version: String = "")
