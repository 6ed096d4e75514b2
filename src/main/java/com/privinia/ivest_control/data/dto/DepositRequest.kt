/*
 * Serializable data holding one deposit's amount, rate and dates.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

/**
 * Omitted currency, closes, interest and note take their defaults.
 */
@Serializable
data class DepositRequest(
    val name: String,
    val amount: Double,
    val currency: String = "RUB",
    val rate: Double,
    val opened: String,
    val closes: String? = null,
    val interest: String = "end",
    val note: String = "",
)
