package com.privinia.ivest_control.ui.portfolio

/**
 * Delegates to kindTitle like TradeFormKindTitle1, but is a separate object.
 */
internal object TradeFormKindTitle3 : ((String) -> String) {
    override fun invoke(v: String): String = kindTitle(v)
}
