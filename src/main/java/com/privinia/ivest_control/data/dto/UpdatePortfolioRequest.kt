/*
 * Holds optional request fields for kotlinx serialization; each one is nullable and defaults to
 * null, and two of them map to snake_case keys.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UpdatePortfolioRequest(
    val name: String? = null,
    @SerialName("tax_regime") val taxRegime: String? = null,
    val token: String? = null,
    val sort: Int? = null,
    val broker: String? = null,
    @SerialName("drop_trades") val dropTrades: Boolean? = null,
) {
    /**
     * Prints the token as *** whenever it is set, so logging this object never shows its value.
     */
    override fun toString() =
        "UpdatePortfolioRequest(name=$name, taxRegime=$taxRegime, token=${if (token != null) "***" else "null"}, sort=$sort, broker=$broker, dropTrades=$dropTrades)"
}
