/*
 * Serializable report period; absent year, num or type decode to 0 or an empty string.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReportPeriodDto(
    val year: Int = 0,
    val num: Int = 0,
    val type: String = "",
)
