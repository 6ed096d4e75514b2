package com.privinia.ivest_control.ui.portfolio

/**
 * Delegates to kindTitle like TradeFormKindTitle, but is a separate object.
 */
internal object TradeRowKindTitle : ((String) -> String) {
    override fun invoke(kind: String): String = kindTitle(kind)
}
