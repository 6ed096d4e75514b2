/*
 * Serializable request body for creating a portfolio: taxRegime is written under the key
 * tax_regime and defaults to "broker", while brand and token default to null.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class CreatePortfolioRequest(
    val name: String,
    val broker: String,
    val brand: String? = null,
    @SerialName("tax_regime") val taxRegime: String = "broker",
    val token: String? = null,
) {
    /** Masks the token in toString. */
    override fun toString(): String =
        "CreatePortfolioRequest(name=$name, broker=$broker, brand=$brand, taxRegime=$taxRegime, token=***)"
}
