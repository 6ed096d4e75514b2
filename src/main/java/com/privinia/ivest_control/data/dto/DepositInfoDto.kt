/*
 * Describes one deposit as a serializable record that kotlinx.serialization can read or write.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to those defaults; the key
 * at_close fills atClose.
 */
@Serializable
data class DepositInfoDto(
    val id: Long = 0,
    val amount: Double = 0.0,
    val currency: String = "RUB",
    val rate: Double = 0.0,
    val opened: String = "",
    val closes: String? = null,
    val interest: String = "end",
    val principal: Double = 0.0,
    val accrued: Double = 0.0,
    val closed: Boolean = false,
    @SerialName("at_close") val atClose: Double? = null
)
