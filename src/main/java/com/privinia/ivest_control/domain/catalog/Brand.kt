package com.privinia.ivest_control.domain.catalog

import com.privinia.ivest_control.domain.i18n.tr

/**
 * Фирма/бренд: банк или брокер. [ticker] — биржевой тикер фирмы, если он известен.
 */
data class Brand(
    val key: String,
    private val ru: String,
    val short: String,
    val color: Long,
    val broker: String = "manual",
    val kind: PortfolioKind = PortfolioKind.BROKER,
    private val countryRu: String = "",
) {
    /**
     * Null for keys missing from Brands.TICKERS; a broker key can share its bank's ticker, e.g.
     * "tbank-broker" and "tbank" both give "T".
     */
    val ticker: String? get() = Brands.TICKERS[key]
    // Переводим только «Другой банк/брокер», прочие названия — как есть.
    val title: String
        get() = if (ru == "Другой банк" || ru == "Другой брокер") tr(ru) else ru
    val country: String get() = tr(countryRu)
    /** Нужен ли API-токен (T-Invest/Finam/BCS). */
    val needsToken: Boolean get() = broker in Brands.TOKEN_BROKERS

    /**
     * Matches by key, so it does not depend on the translated title.
     */
    val isOther: Boolean get() = key == Brands.OTHER_BANK || key == Brands.OTHER_BROKER
}
