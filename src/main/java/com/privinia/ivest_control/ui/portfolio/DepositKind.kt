/*
 * Three account kinds, each holding a Russian label passed through tr whenever title is read.
 */
package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.i18n.tr

/** Виды банковских счетов. */
enum class DepositKind(private val ru: String) {
    DEPOSIT("Вклад"),
    SAVINGS("Накопительный счёт"),
    MONEY("Деньги на счёте");

    val title: String get() = tr(ru)
}
