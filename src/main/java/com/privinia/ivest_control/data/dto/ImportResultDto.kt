/*
 * Serializable import outcome of an added count, a replaced flag and skipped strings, defaulting
 * to zero, false and empty.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImportResultDto(
    val added: Int = 0,
    val replaced: Boolean = false,
    val skipped: List<String> = emptyList(),
)
