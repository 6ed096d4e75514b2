/*
 * Account tax regimes, each with a stored key and a label that title and short pass through tr.
 */
package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.i18n.tr

// налоговый режим счёта: ключ + надпись
enum class Regime(val key: String, private val ru: String) {
    BROKER("broker", "Брокерский счёт"),
    IIS3("iis3", "ИИС-3"),
    IIS1("iis1", "ИИС тип А (вычет на взносы)"),
    IIS2("iis2", "ИИС тип Б (вычет на доход)");

    val title get() = tr(ru)
    /**
     * short cuts the label at " (", so IIS1 gives "ИИС тип А"; BROKER uses its own lowercase
     * phrase instead.
     */
    val short get() = tr(if (this == BROKER) "брокерский счёт" else ru.substringBefore(" ("))
}
