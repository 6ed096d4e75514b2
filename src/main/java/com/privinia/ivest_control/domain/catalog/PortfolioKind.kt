package com.privinia.ivest_control.domain.catalog

import com.privinia.ivest_control.domain.i18n.tr

/** Тип счёта: банк (вклад/счёт) или брокерский счёт. */
enum class PortfolioKind(val key: String, private val ru: String) {
    BROKER("broker", "Брокерский счёт"),
    BANK("bank", "Банк");

    /**
     * Computed on each read, so tr is called every time.
     */
    val title: String get() = tr(ru)
}
