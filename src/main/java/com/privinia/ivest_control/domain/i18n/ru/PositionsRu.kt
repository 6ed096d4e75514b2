/*
 * Russian labels for the positions screen are held as compile-time string constants, mostly short
 * column, period and sort names. Several labels come in pairs: a base text and a _PCT form that
 * appends ", %". A few entries are templates with a single {0} argument that the caller supplies.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Локализованные строки экрана «Позиции».
 */
object PositionsRu {
    const val ZA_VSE_VREMYA = "За все время"
    const val ZA_MESYAC = "За месяц"
    const val SEYCHAS = "Сейчас"
    const val DEN = "День"
    const val VES_SROK = "Весь срок"
    const val SROK = "Срок"
    /**
     * Lowercase template whose {0} follows the preposition, so the argument is inserted as is.
     */
    const val DO = "до {0}"
    const val STOIMOST = "Стоимость"
    const val SORTIROVKA = "Сортировка"
    const val DOHOD = "Доход"
    const val CENA = "Цена"
    /**
     * Abbreviated form of STOIMOST.
     */
    const val STOIM = "Стоим."
    const val ZA_DEN = "За день"
    /**
     * The _PCT variants repeat a base label with ", %" added, marking a value shown as a percentage
     * rather than an amount.
     */
    const val ZA_MESYAC_PCT = "За месяц, %"
    const val ZA_VSE_VREMYA_PCT = "За все время, %"
    const val VES_SROK_PCT = "Весь срок, %"
    const val DOHOD_PCT = "Доход, %"
    const val KUPONY = "Купоны"
    const val KUPONY_I_DIVIDENDY = "Купоны и дивиденды"
    const val NACHISLENO_ESCHE_NE_VYPLACHENO = "Начислено, ещё не выплачено"
    /**
     * The ruble sign is part of the template, so {0} should carry only the number.
     */
    const val KUPONY_V_ETOM_MESYACE = "Купоны в этом месяце: {0} ₽"
    const val STAVKA = "Ставка"
    const val OBL_GOS = "Государственные"
    const val OBL_KORP = "Корпоративные"
    const val OBL_VAL = "Валютные"
    const val OBL_MUN = "Муниципальные"
    const val VLOZHENO = "Вложено"
    const val VYPLACHENNYE_PROCENTY = "Выплаченные проценты"
    const val VSEGO_ZA_VSE_VREMYA = "Всего за все время"
    const val DOHOD_ZA_VES_SROK = "Доход за весь срок"
    const val DOHOD_ZA_VES_SROK_PCT = "Доход за весь срок, %"
    const val V_KONCE_SROKA_2 = "В конце срока"
    const val KOLICHESTVO = "Количество"
    const val POZICII = "Позиции"
    const val INSTRUMENT = "Инструмент"
    const val KOL_VO = "Кол-во"
    /**
     * Follows the same ", %" rule as the documented _PCT block above, here for ZA_DEN.
     */
    const val ZA_DEN_PCT = "За день, %"
    const val RUBLI = "Рубли"
    /**
     * DEN_PCT and MESYAC_PCT pair with DEN and MESYAC, which are distinct from the ZA_DEN and
     * ZA_MESYAC pairs.
     */
    const val DEN_PCT = "День, %"
    const val MESYAC = "Месяц"
    const val MESYAC_PCT = "Месяц, %"
    const val POZICIY_NET = "Позиций нет"
    const val IZMENIT = "Изменить"
    const val IZMENENIE_ZA_MESYAC_NE = "Изменение за месяц не посчитано"
    /**
     * Fixed two-sentence message with no placeholder.
     */
    const val CENA_NE_OBNOVLYAETSYA_POKAZANA = "Цена не обновляется — показана цена покупки. Такой бумаги нет ни в справочнике Т-Банка, ни на Московской бирже."
    const val VKLAD_ZAKRYT_DENGI_NA = "вклад закрыт — деньги на счёте"
    const val CHAST_PORTFELEY = "часть портфелей"
    /**
     * The {0} follows the colon; the caller supplies its content.
     */
    const val PORTFELI = "Портфели: {0}"
}
