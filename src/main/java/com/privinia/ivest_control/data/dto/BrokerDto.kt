/*
 * Serializable broker record whose key and title default to empty strings when absent from input.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class BrokerDto(
    val key: String = "",
    val title: String = "",
)
