/*
 * A stateless singleton function that passes a kind string to kindTitle and returns its result.
 */
package com.privinia.ivest_control.ui.portfolio

internal object TradeFormKindTitle : ((String) -> String) {
    override fun invoke(kind: String): String = kindTitle(kind)
}
