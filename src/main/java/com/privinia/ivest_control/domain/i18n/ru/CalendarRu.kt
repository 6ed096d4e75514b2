/*
 * Russian display text for an investor calendar of coupons, dividends, fund payouts, redemptions,
 * offers, deposits and company reports, kept as compile-time string constants. Nothing here
 * formats text: placeholders such as {0} and {1} must be filled by the calling code. Constants
 * that begin with " · " are suffixes to append to another label. Names ending in _2 or _3 are
 * further variants of the same word. The suffix does not consistently mark one kind of change, so
 * check the value before choosing one.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Kotlin inlines const val values into every use site, so changing a string here only takes effect
 * in callers that are recompiled.
 */
object CalendarRu {

    const val DOLZHEN_BYT_VYBRAN_SCHET = "Должен быть выбран хотя бы один счёт"
    const val DOLZHNO_BYT_VYBRANO_SOBYTIE = "Должно быть выбрано хотя бы одно событие"
    const val SCHET = "Счёт:"
    const val POKAZYVAT = "Показывать:"
    const val VYPLATY = "выплаты"
    const val POGASHENIYA = "Погашения"
    const val OFERTY = "Оферты"
    const val OTCHETY = "Отчёты"
    /**
     * Weekday abbreviations are listed Monday through Sunday, following the Russian week, which
     * starts on Monday.
     */
    const val PN = "Пн"
    const val VT = "Вт"
    const val SR = "Ср"
    const val CHT = "Чт"
    const val PT = "Пт"
    const val SB = "Сб"
    const val VS = "Вс"
    const val ZAGRUZHAYU_VYPLATY = "Загружаю выплаты…"
    const val BLIZHAYSHIH_VYPLAT_NET = "Ближайших выплат нет"
    /**
     * Takes two arguments in order: {0} before the middle dot and {1} after it.
     */
    const val BLIZHAYSHAYA_VYPLATA = "Ближайшая выплата: {0} · {1}"
    const val KALENDAR_NE_OBNOVLEN = "Календарь не обновлён — {0}"

    /**
     * SEGODNYA is lowercase for use inside a phrase, while SEGODNYA_2 is the capitalised form for
     * the start of a label.
     */
    const val SEGODNYA = "сегодня"
    const val VYPLATA = "выплата"
    const val OTSECHKA = "Отсечка"
    const val NA_PAY = "на пай"
    const val NA_AKCIYU = "на акцию"
    const val POSLEDNIY_DEN_POKUPKI_POD = "Последний день покупки под дивиденд"
    const val POGASHENIE = "Погашение"
    const val OFERTA = "Оферта"
    /**
     * Here the _2 suffix marks the lowercase form. In POLUCHENO_2 it marks the capitalised form
     * instead.
     */
    const val OFERTA_2 = "оферта"
    const val VOZVRAT_VKLADA = "Возврат вклада"
    const val AMORTIZACIYA = "Амортизация"
    const val AMORTIZACIYA_2 = "амортизация"
    const val AMORTIZACIYA_VOZVRAT_CHASTI_NOMINALA = "Амортизация — возврат части номинала"
    const val KAPITALIZACIYA = "Капитализация"
    const val KAPITALIZACIYA_2 = "капитализация"
    const val KAPITALIZACIYA_PROCENTY_PRIBAVLENY_K = "Капитализация — проценты прибавлены к вкладу"
    const val VYPLACHENO = "выплачено"
    /**
     * A single disclaimer with no placeholders; it states that amounts are before personal income
     * tax and that offers are excluded from totals.
     */
    const val SUMMY_DO_VYCHETA_NDFL =
        "Суммы — до вычета НДФЛ. Оферта — не выплата: в этот день можно предъявить облигации к выкупу, в суммы она не входит. Добавлять свои выплаты пока нельзя."
    const val VYPLAT_NET = "Выплат нет"
    const val VSE_SCHETA = "Все счета"
    const val VSEGO = "Всего"
    const val VYPLAT = "выплат"
    /**
     * The percent sign is literal, so the caller passes only the number. For example, 40 yields
     * "получено 40%".
     */
    const val POLUCHENO = "получено {0}%"
    const val POLUCHENO_2 = "Получено"
    const val DIVIDENDY = "Дивиденды"
    const val KUPONY = "Купоны"
    const val KUPONY_2 = "купоны"
    const val NOMINAL = "Номинал"
    const val NOMINAL_2 = "номинал"
    const val OFERT = "оферт: {0}"
    const val FONDY = "Фонды"
    const val FONDY_2 = "фонды"
    const val VKLADY = "Вклады"
    const val VKLADY_2 = "вклады"
    const val KALENDAR_INVESTORA = "Календарь инвестора"
    const val V_ETOM_MESYACE_VYPLAT = "В этом месяце выплат нет"
    const val V_ETOT_DEN_VYPLAT_NET = "В этот день выплат нет"
    const val PREDYDUSCHIY_MESYAC = "Предыдущий месяц"
    const val SLEDUYUSCHIY_MESYAC = "Следующий месяц"
    const val DIVIDEND_OZHIDAETSYA_REKOMENDOVAN_ZHDET =
        "Дивиденд — ожидается (рекомендован, ждёт утверждения акционерами)"

    const val OTCHET = "Отчёт"
    const val OTCHET_KOMPANII = "Отчёт компании"
    const val OTCHET_KOMPANII_2 = "отчёт компании"
    /**
     * {0} is the quarter number and {1} is the year, producing a phrase like "за 2 кв. …".
     */
    const val ZA_KV = "за {0} кв. {1}"
    /**
     * The leading separator lets this be appended directly after another label. {0} takes the
     * registry closing date.
     */
    const val REESTR = " · реестр {0}"
    const val UZHE_POLUCHENO_SUMMA_ZACHISLENNAYA = "{0} · уже получено (сумма, зачисленная брокером, до удержания налога)"
    const val PONYATNO = "Понятно"
    const val KUPON = "Купон"
    const val OTMENENO = "отменено"
    const val DIVIDEND = "Дивиденд"
    const val VYKUP_PO = "{0} · выкуп по {1}"
    const val POLUCHENO_IZ = "Получено {0} из {1}"
    const val SUMMA_NE_OBYAVLENA = "сумма не объявлена"
    const val OTMETIT_OTMENENNOY = "Отметить отменённой"
    const val OTMETIT_POLUCHENNOY = "Отметить полученной"
    const val UZHE_POLUCHENO = "уже получено"
    const val VYPLATY_OTMENENY = "Выплаты отменены"

    /**
     * {0} receives the accounts whose data is missing, already joined into one string by the
     * caller.
     */
    const val NET_DANNYH_PO_SCHETAM = "Нет данных по счетам: {0}"

    const val ZA_GOD = "за {0} год"
    const val ZA_POLUGODIE = "за {0} полугодие {1}"
    const val DATA_VYPLATY_NE_OBYAVLENA = " · дата выплаты не объявлена"
    /**
     * This is the longer variant of DATA_VYPLATY_NE_OBYAVLENA. It adds that the calendar shows the
     * registry closing day in place of the payout date.
     */
    const val DATA_VYPLATY_ESCHE_NE = " · дата выплаты ещё не объявлена — показан день закрытия реестра"
    const val DIVIDEND_REKOMENDOVAN_ZHDET_UTVERZHDENIYA = " · дивиденд рекомендован, ждёт утверждения акционерами"
    const val KURS_VALYUTY_NEIZVESTEN = " · курс валюты неизвестен"
    /**
     * The ≈ sign marks the dividend amount as an estimate. DIVIDEND_2 is the plain lowercase word
     * without a placeholder.
     */
    const val DIVIDEND_3 = "дивиденд ≈ {0}"
    /**
     * A suffix with no placeholder. It explains that crediting can take one to two months after
     * the last buying day.
     */
    const val POSLEDNIY_DEN_POKUPKI_V =
        " · последний день покупки — в этот день, зачисление в течение 1–2 месяцев"

    const val DENEG_V_ETOT_DEN = "Денег в этот день не приходит — {0}"
    const val OFERTA_VYKUP_PO_ZHELANIYU = "Оферта — выкуп по желанию"
    const val SEGODNYA_2 = "Сегодня"
    const val DIVIDEND_2 = "дивиденд"
    const val VKLAD_ZAKRYVAETSYA = "Вклад закрывается — деньги вернутся на счёт"
    const val VKLAD_ZAKRYVAETSYA_2 = "вклад закрывается, деньги с процентами вернутся на счёт"
    const val OKONCHANIE_VKLADA = "окончание вклада"
    const val VKLAD = "вклад"
    const val PROCENTY_PO_VKLADU = "Проценты по вкладу"
    const val POSLEDNIY_DEN_POKUPKI_AKCIY = "последний день покупки акций под дивиденд"
    const val VYPLATA_2 = " · выплата {0}"
    const val FOND = "фонд"
    const val FOND_2 = "Фонд"
    const val VYPLATA_PO_FONDU = "Выплата по фонду"
    const val VYPLATY_PO_FONDAM = "Выплаты по фондам"
    const val POGASHENIE_2 = "погашение"
    const val POGASHENIE_VOZVRAT_NOMINALA = "Погашение — возврат номинала"
    const val DIVIDENDY_2 = "дивиденды"
    const val KUPON_2 = "купон"
    /**
     * {0} receives the already formatted monthly total.
     */
    const val ZA_MESYAC = "За месяц: {0}"
    const val PROCENTY = "проценты"
}
