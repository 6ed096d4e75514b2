/*
 * A stateless singleton function that passes a currency string to sign and returns its result.
 */
package com.privinia.ivest_control.ui.portfolio

internal object TradeFormSign : ((String) -> String) {
    override fun invoke(currency: String): String = sign(currency)
}
