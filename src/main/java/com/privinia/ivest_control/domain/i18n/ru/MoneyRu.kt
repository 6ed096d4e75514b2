package com.privinia.ivest_control.domain.i18n.ru

/**
 * Russian UI strings for the money / portfolio screen.
 *
 * Constants with format placeholders (e.g. {0}) must be formatted by the caller.
 */
public object MoneyRu {
    // Rate quote format
    /** Format with the rate in rubles ({0}) and the currency code ({1}). */
    public const val PO_KURSU_ZA: String = "по курсу {0} ₽ за 1 {1}"

    public const val NE_POSCHITANY_NET_CENY: String = "Не посчитаны (нет цены на 1-е число): {0}"

    // Change labels
    public const val ZA_BUMAGU: String = "за бумагу"
    public const val BEZ_IZMENENIY: String = "без изменений"
    public const val BEZ_IZMENENIY_ZA_VSE: String = "без изменений за все время"
    /**
     * The leading space is intentional. These suffixes are appended directly to a preceding value
     * and have no placeholder.
     */
    public const val ZA_SEGODNYA: String = " за сегодня"
    public const val ZA_VSE_VREMYA: String = " за все время"

    // Coupons and update status
    public const val KUPONY_V_ETOM_MESYACE: String = "Купоны в этом месяце: {0} ₽"
    public const val RAZMER_ESCHE_NE_OBYAVLEN: String = "размер ещё не объявлен"
    public const val ESCHE_NE_OBNOVLYALSYA: String = "ещё не обновлялся"

    // Monthly price growth
    public const val ROST_CEN_BUMAG_S: String =
        "Рост цен бумаг с 1-го числа (купленные в этом месяце — от цены покупки) + полученные купоны"
    /**
     * Also starts with a space and is appended the same way. The caller fills {0}.
     */
    public const val S: String = " с {0}"

    // Month names in the genitive case
    public const val APRELYA: String = "апреля"
    public const val AVGUSTA: String = "августа"
    public const val DEKABRYA: String = "декабря"
    public const val FEVRALYA: String = "февраля"
    public const val IYULYA: String = "июля"
    public const val IYUNYA: String = "июня"
    public const val MARTA: String = "марта"
    public const val MAYA: String = "мая"
    public const val NOYABRYA: String = "ноября"
    public const val OKTYABRYA: String = "октября"
    public const val SENTYABRYA: String = "сентября"
    public const val YANVARYA: String = "января"

    // Month names in the nominative case
    public const val YANVAR: String = "январь"
    public const val FEVRAL: String = "февраль"
    public const val MART: String = "март"
    public const val APREL: String = "апрель"
    public const val MAY: String = "май"
    public const val IYUN: String = "июнь"
    public const val IYUL: String = "июль"
    public const val AVGUST: String = "август"
    public const val SENTYABR: String = "сентябрь"
    public const val OKTYABR: String = "октябрь"
    public const val NOYABR: String = "ноябрь"
    public const val DEKABR: String = "декабрь"

    // Day-of-week names
    public const val PONEDELNIK: String = "понедельник"
    public const val VTORNIK: String = "вторник"
    public const val SREDA: String = "среда"
    public const val CHETVERG: String = "четверг"
    public const val PYATNICA: String = "пятница"
    public const val SUBBOTA: String = "суббота"
    public const val VOSKRESENE: String = "воскресенье"
}
