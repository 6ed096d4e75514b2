package com.privinia.ivest_control.ui.portfolio

/**
 * Stateless singleton that exposes kindTitle as a (String) -> String value.
 */
internal object TradeFormKindTitle1 : ((String) -> String) {
    override fun invoke(v: String): String = kindTitle(v)
}
