/*
 * Holds the Russian strings for the trades screen as compile-time constants in one object, so they
 * can be read without an instance. Texts with numbered placeholders such as {0} take arguments by
 * position, and the rest are fixed labels, prompts and button captions.
 */
package com.privinia.ivest_control.domain.i18n.ru

/** RU-строки экрана сделок: список, форма добавления и импорт из файла. */
object TradesRu {
    const val NALOG = "налог {0}"
    const val KOMISSIYA = "комиссия {0}"
    const val I_ESCHE = "и ещё {0}"
    const val NOVAYA_POZICIYA = "Новая позиция · {0}"
    const val SDELKI_S_POMETKOY_API = "Сделки с пометкой API пришли от брокера: цена — из суммы операции, изменить или удалить их нельзя."
    const val POKUPKA = "Покупка"
    const val PRODAZHA = "Продажа"
    const val KUPIL = "Купил"
    const val PRODAL = "Продал"
    const val TIKER_ILI_ISIN = "Тикер или ISIN"
    const val VVEDITE_TIKER_ILI_ISIN = "Введите тикер или ISIN"
    const val SUMMA_VYPLATY = "Сумма выплаты"
    const val VVEDITE_SUMMU = "Введите сумму"
    const val IZ_FAYLA = "Из файла"
    const val KOLICHESTVO = "Количество"
    const val VVEDITE_KOLICHESTVO = "Введите количество"
    const val CENA_ZA_BUMAGU = "Цена за бумагу"
    const val VVEDITE_CENU = "Введите цену"

    const val UDALIT_SDELKU = "Удалить сделку?"
    const val ZAMENIT_VSE_SDELKI = "Заменить все сделки?"
    const val FAYL_BOLSHE_MB_RAZDELITE = "Файл больше 1 МБ — разделите его на несколько"
    const val SDELKI = "Сделки · {0}"
    const val ZAKRYT = "Закрыть"
    const val OTMENA = "Отмена"
    const val SOHRANIT = "Сохранить"
    const val UDALIT = "Удалить"
    const val ZAMENIT = "Заменить"

    const val NOVAYA_SDELKA = "Новая сделка"
    const val PROPUSCHENO_STROK = "Пропущено строк: {0}"
    const val ZAGRUZHENO_SDELOK = "Загружено сделок: {0}"
    /**
     * The ruble sign follows the placeholder, so the argument should be a bare number, for example
     * "сейчас на бирже 285.50 ₽".
     */
    const val SEYCHAS_NA_BIRZHE = "сейчас на бирже {0} ₽"
    const val SEYCHAS_SHT = "сейчас {0} шт."
    const val IMPORT_IZ_FAYLA = "Импорт из файла"
    /**
     * Takes four positional arguments, {0} to {3}, and the third is followed by "шт.", so it is a
     * piece count.
     */
    const val SHT = "{0} {1} · {2} шт. · {3}"
    const val KOMISSIYA_OT = "Комиссия — от 0"
    const val SHABLON_FAYLA = "Шаблон файла"
    const val CSV_ILI_EXCEL_XLSX = "Файл CSV или Excel (.xlsx, .xls) со сделками: Event, Date, Symbol, Price, Quantity, Currency, FeeTax. Подойдёт отчёт брокера с такими колонками или брокерский отчёт БКС (.xls) — или скачайте шаблон и заполните его."

    const val NALOG_OT = "Налог — от 0"
    const val NEOBYAZATELNO = "необязательно"
    const val ZAPISHETSYA_SDELKOY_V_SDELKAH = "Запишется сделкой: в «Сделках» её можно изменить или удалить."
    const val DOBAVIT_SDELKU = "Добавить сделку"
    const val SOHRANYAYU_SDELKU = "Сохраняю сделку…"

    const val DOBAVIT_K_SDELKAM = "Добавить к сделкам"
    /**
     * Differs from ZAMENIT_VSE_SDELKI only by having no question mark, so the suffix tells the two
     * constants apart.
     */
    const val ZAMENIT_VSE_SDELKI_2 = "Заменить все сделки"
    const val NE_UDALOS_PROCHITAT_FAYL = "Не удалось прочитать файл"
    /**
     * Holds a header row and five sample rows, each ending in "\n". The header names eight
     * columns, with Note last. The Dividend note is wrapped in double quotes because it contains a
     * comma that would otherwise split the field. The Sell row ends with a comma, which leaves
     * Note empty. The Dividend row gives 34.84 per share × 6 = 209.04, with 27.17 in FeeTax as
     * tax.
     */
    const val EVENT_DATE_SYMBOL_PRICE =
        "Event,Date,Symbol,Price,Quantity,Currency,FeeTax,Note\n" +
            "Buy,2026-01-15,SBER,285.50,10,RUB,1.43,первая покупка\n" +
            "Buy,2026-02-03,RU000A0JX0J2,985.20,5,RUB,0,облигация по ISIN\n" +
            "Sell,2026-03-10,SBER,301.00,4,RUB,0.60,\n" +
            "Dividend,2026-07-20,SBER,34.84,6,RUB,27.17,\"дивиденд: Price — на акцию, FeeTax — налог\"\n" +
            "Coupon,2026-08-01,RU000A0JX0J2,35.40,5,RUB,0,купон: Price — на облигацию\n"
    const val DATA = "Дата: {0}"
    const val DIVIDEND = "Дивиденд"
    const val KUPON = "Купон"
    const val VRUCHNUYU = "Вручную"
    const val DOBAVIT_VYPLATU = "Добавить выплату"
    /**
     * This is the plain label. KOMISSIYA is lowercase and takes an amount in {0}. NALOG_2 and
     * NALOG follow the same pattern.
     */
    const val KOMISSIYA_2 = "Комиссия"
    const val NALOG_2 = "Налог"
    const val ZAMETKA = "Заметка"
    const val ZAGRUZHAYU_FAYL = "Загружаю файл…"
    const val IZMENIT_POZICIYU = "Изменить позицию"
    const val ZAGRUZHAYU = "Загружаю…"
    const val ZAGRUZHAYU_SDELKI = "Загружаю сделки…"
    const val ZAGRUZHAYU_SDELKI_U_BROKERA = "Загружаю сделки у брокера…"
    /**
     * Here {0} is the file name, inside «» quotes. VSE_VNESENNYE_SDELKI_PORTFELYA uses it the same
     * way.
     */
    const val FAYL_DOBAVIT_SDELKI_IZ = "Файл «{0}». Добавить сделки из него к уже внесённым или заменить ими все?"
    const val VSE_VNESENNYE_SDELKI_PORTFELYA = "Все внесённые сделки портфеля будут удалены и заменены сделками из файла «{0}»."
    const val SDELOK_VNESENNYH_VRUCHNUYU_POKA = "Сделок, внесённых вручную, пока нет. Их добавляет кнопка «Добавить позицию» на экране портфеля."
}
