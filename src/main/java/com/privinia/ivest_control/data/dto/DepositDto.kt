/*
 * Holds one deposit record for kotlinx.serialization; keys missing from the input take the
 * defaults shown, and atClose and interestTotal are read from snake_case keys.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The closes, atClose and interestTotal fields stay null when their keys are absent, unlike the
 * numeric fields, which fall back to zero.
 */
@Serializable
data class DepositDto(
    val id: Long,
    val name: String,
    val amount: Double,
    val currency: String = "RUB",
    val rate: Double,
    val opened: String,
    val closes: String? = null,
    val interest: String = "end",
    val note: String = "",
    val value: Double = 0.0,
    val accrued: Double = 0.0,
    val closed: Boolean = false,
    @SerialName("at_close") val atClose: Double? = null,
    @SerialName("interest_total") val interestTotal: Double? = null,
    val transferred: Boolean = false
)
