/*
 * Serializable instrument record whose fields all default to empty strings, so keys missing from
 * the input still decode.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class InstrumentDto(
    val ticker: String = "",
    val isin: String = "",
    val name: String = "",
    val type: String = "",
    val currency: String = ""
)
