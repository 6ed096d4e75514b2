/*
 * Trade entry form kept as raw text. ready needs a non-blank symbol, and a quantity and price that
 * TradesViewModel.number turns into values above zero; null counts as zero.
 */
package com.privinia.ivest_control.ui.portfolio

import java.time.LocalDate

data class TradeForm(
    val kind: String = "buy",
    val symbol: String = "",
    val date: LocalDate,
    val quantity: String = "",
    val price: String = "",
    val currency: String = "RUB",
    val fee: String = "",
    val note: String = "",
) {
    val ready get() =
        symbol.isNotBlank() && (TradesViewModel.number(quantity) ?: 0.0) > 0 &&
            (TradesViewModel.number(price) ?: 0.0) > 0
}
