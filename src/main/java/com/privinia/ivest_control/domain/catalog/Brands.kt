/*
 * Holds the catalogue of banks and brokers as two ordered lists, along with a ticker map and the
 * set of broker ids that need an API token; `Brand.ticker` and `Brand.needsToken` read both.
 * Lookups by key go through one map built from both lists. `find` searches one list by name or
 * short label and always keeps its final "other" entry. Object properties initialise top to
 * bottom, so anything derived from `BANKS` or `BROKERS` must be declared after them.
 */
package com.privinia.ivest_control.domain.catalog

/**
 * Каталог фирм: банки и брокеры.
 */
object Brands {

    /** Брокеры (поле [Brand.broker]), требующие API-токен. */
    val TOKEN_BROKERS = setOf("tbank", "finam", "bcs")

    // Биржевые тикеры фирм по ключу.
    val TICKERS = mapOf(
        "sber" to "SBER", "vtb" to "VTBR", "tbank" to "T", "mkb" to "CBOM",
        "sovcombank" to "SVCB", "bspb" to "BSPB", "mtsbank" to "MBNK",
        "domrf" to "DOMRF", "ozonbank" to "OZON", "yandexbank" to "YDEX",
        "uralsib" to "USBN", "rosbank" to "ROSB",
        "jpmorgan" to "JPM", "bofa" to "BAC", "citi" to "C", "wellsfargo" to "WFC", "goldman" to "GS",
        "tbank-broker" to "T", "vtb-invest" to "VTBR", "sber-invest" to "SBER", "mkb-invest" to "CBOM",
        "freedom" to "FRHC", "ibkr" to "IBKR",
    )

    /** Все торгуемые тикеры без повторов. */
    val allTickers: List<String> get() = TICKERS.values.distinct()

    /**
     * Every brand built here gets broker id "bank" and kind `BANK`, so `needsToken` is false for
     * it. Its country defaults to Russia unless one is passed.
     */
    private fun bank(key: String, title: String, short: String, color: Long, country: String = "Россия")
        = Brand(key, title, short, color, "bank", PortfolioKind.BANK, country)

    /**
     * The order here is the display order. The "other" entry must stay last because `find` keeps
     * `list.last()` in every result.
     */
    val BANKS = listOf(
        bank("sber", "Сбербанк", "СБ", 0xFF1A9F29),
        bank("vtb", "ВТБ", "ВТБ", 0xFF0A2896),
        bank("gazprombank", "Газпромбанк", "ГПБ", 0xFF0D4CD3),
        bank("alfabank", "Альфа-Банк", "АЛЬ", 0xFFEF3124),
        bank("tbank", "Т-Банк", "Т", 0xFF2E2E2E),
        bank("rshb", "Россельхозбанк", "РСХ", 0xFF0C8A3C),
        bank("mkb", "МКБ", "МКБ", 0xFFE4002B),
        bank("sovcombank", "Совкомбанк", "СКБ", 0xFF0046AA),
        bank("raiffeisen", "Райффайзен Банк", "РАЙ", 0xFFFFE600),
        bank("rosbank", "Росбанк", "РОС", 0xFFE4002B),
        bank("otkritie", "Банк Открытие", "ОТК", 0xFF00BBEE),
        bank("psb", "Промсвязьбанк", "ПСБ", 0xFFF26522),
        bank("uralsib", "Уралсиб", "УРС", 0xFF2E3192),
        bank("akbars", "Ак Барс", "АКБ", 0xFF00954F),
        bank("domrf", "Банк ДОМ.РФ", "ДОМ", 0xFF00A0B0),
        bank("pochtabank", "Почта Банк", "ПЧТ", 0xFF003399),
        bank("ozonbank", "Озон Банк", "ОЗН", 0xFF005BFF),
        bank("yandexbank", "Яндекс Банк", "ЯНД", 0xFFFC3F1D),
        bank("renaissance", "Ренессанс Банк", "РЕН", 0xFFE4002B),
        bank("homebank", "Хоум Банк", "ХОУМ", 0xFF00A95C),
        bank("otpbank", "ОТП Банк", "ОТП", 0xFF4CA64C),
        bank("zenit", "Банк Зенит", "ЗЕН", 0xFF003C71),
        bank("bspb", "Банк Санкт-Петербург", "БСП", 0xFF1F4E79),
        bank("expobank", "Экспобанк", "ЭКС", 0xFF7B1FA2),
        bank("bcsbank", "БКС Банк", "БКС", 0xFF0F3D6E),
        bank("mtsbank", "МТС Банк", "МТС", 0xFFE30611),
        bank("absolut", "Абсолют Банк", "АБС", 0xFF00497A),
        bank("novikom", "Новикомбанк", "НОВ", 0xFF8B1A3A),
        bank("jpmorgan", "JPMorgan Chase", "JPM", 0xFF1A4F8B, "США"),
        bank("bofa", "Bank of America", "BoA", 0xFFE31837, "США"),
        bank("citi", "Citibank", "CITI", 0xFF003B70, "США"),
        bank("wellsfargo", "Wells Fargo", "WF", 0xFFD71E2B, "США"),
        bank("goldman", "Goldman Sachs", "GS", 0xFF6E86A6, "США"),
        bank("icbc", "ICBC", "ICBC", 0xFFC8102E, "Китай"),
        bank("ccb", "China Construction Bank", "CCB", 0xFF0B4EA2, "Китай"),
        bank("abchina", "Agricultural Bank of China", "ABC", 0xFF00843D, "Китай"),
        bank("bankofchina", "Bank of China", "BOC", 0xFFBE0027, "Китай"),
        bank("bocom", "Bank of Communications", "BCM", 0xFF1F4E9C, "Китай"),
        Brand("other-bank", "Другой банк", "+", 0xFF6B7A90, "bank", PortfolioKind.BANK),
    )

    /**
     * Only the first three entries set broker ids found in `TOKEN_BROKERS`, so they alone report
     * `needsToken`. The rest default to "manual" and `BROKER`. The "other" entry must stay last,
     * for the same reason as in `BANKS`.
     */
    val BROKERS = listOf(
        Brand("tbank-broker", "Т-Банк Инвестиции", "Т", 0xFF2E2E2E, "tbank"),
        Brand("finam", "Финам", "ФИН", 0xFF0F6FC5, "finam"),
        Brand("bcs", "БКС Мир инвестиций", "БКС", 0xFF0F3D6E, "bcs"),
        Brand("vtb-invest", "ВТБ Мои Инвестиции", "ВТБ", 0xFF0A2896),
        Brand("sber-invest", "СберИнвестиции", "СБ", 0xFF1A9F29),
        Brand("alfa-invest", "Альфа-Инвестиции", "АЛЬ", 0xFFEF3124),
        Brand("gpb-invest", "Газпромбанк Инвестиции", "ГПБ", 0xFF0D4CD3),
        Brand("psb-invest", "ПСБ Инвестиции", "ПСБ", 0xFFF26522),
        Brand("mkb-invest", "МКБ Инвестиции", "МКБ", 0xFFE4002B),
        Brand("cifra", "Цифра брокер", "ЦФР", 0xFF7A3DF5),
        Brand("freedom", "Freedom Finance", "FF", 0xFF00A3E0),
        Brand("ibkr", "Interactive Brokers", "IB", 0xFFD81222),
        Brand("alor", "Алор Брокер", "АЛР", 0xFF1B7F4B),
        Brand("other-broker", "Другой брокер", "+", 0xFF6B7A90),
    )

    /**
     * Must come after `BANKS` and `BROKERS`, or it would read them before they are set. If a key
     * appeared twice, `associateBy` would keep the later entry, which is the broker.
     */
    private val ALL = (BANKS + BROKERS).associateBy { it.key }

    /**
     * `PortfolioKind` has two values, so every value other than `BROKER` means `BANK`.
     */
    fun list(kind: PortfolioKind): List<Brand> = if (kind == PortfolioKind.BROKER) BROKERS else BANKS

    /**
     * A null or empty key returns null without a map lookup. An unknown key also yields null.
     */
    fun byKey(key: String?): Brand? = if (key.isNullOrEmpty()) null else ALL[key]

    // Последний элемент списка («Другой …») остаётся в выдаче при любом запросе.
    fun find(kind: PortfolioKind, query: String): List<Brand> {
        // Surrounding spaces are dropped and case is ignored. For example, "  СБ " becomes "сб",
        // and for `BANK` it matches "Сбербанк" by title and short label.
        val q = query.trim().lowercase()
        val list = list(kind)
        // The list is never empty, so `last()` does not throw.
        val other = list.last()
        // A blank query returns the whole list unfiltered.
        if (q.isEmpty()) return list
        // `filter` keeps the original order, so the kept "other" entry stays at the end. The "сб"
        // example therefore gives Сбербанк followed by "Другой банк".
        return list.filter {
            it.title.lowercase().contains(q) || it.short.lowercase().contains(q) || it == other
        }
    }

    /**
     * These keys must match the "other" entries in `BANKS` and `BROKERS`, because `Brand.isOther`
     * compares against them.
     */
    const val OTHER_BANK = "other-bank"
    const val OTHER_BROKER = "other-broker"
}

// Названия стран хранятся по-русски и переводятся через tr.
private const val RU = "Россия"
private const val US = "США"
private const val CN = "Китай"
// Названия «Другой банк/брокер», которые переводятся через tr.
private const val OTHER_BANK_RU = "Другой банк"
private const val OTHER_BROKER_RU = "Другой брокер"
