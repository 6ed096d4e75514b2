/*
 * Holds the Russian text of the bank section as compile-time constants, grouped by purpose:
 * account and deposit cards, the add/edit dialog, field validation, sorting and deletion. Some
 * strings carry a {0} positional placeholder, which the caller must fill before display. The rest
 * are shown as is. Word forms for days, months and years come in three grammatical variants, so
 * the caller picks one by the number.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Строки банковского блока (вкладки «Счета»/«Вклады» и формы).
 */
object BankRu {
    // Заголовки секций
    const val SCHETA: String = "Счета"
    const val VKLADY: String = "Вклады"
    const val ZAKRYTYE_VKLADY: String = "Закрытые вклады"
    const val NAKOPITELNYE_SCHETA: String = "Накопительные счета"

    // Карточка счёта
    const val DENGI_NA_SCHETE: String = "Деньги на счёте"
    /**
     * Lowercase with a {0} slot, unlike the capitalised labels around it, so it reads as a
     * fragment inside other card text.
     */
    const val PROCENTY_ZA_SROK: String = "проценты за срок: {0}"

    // Карточка вклада — подписи дат в сноске и бейдж режима
    const val OTKRYT_LABEL: String = "Открыт:"
    const val OKONCHANIE_LABEL: String = "Окончание:"
    const val EZHEMESYACHNO: String = "ежемесячно"
    const val KAPITALIZACIYA_KAZHDYY_DEN: String = "Капитализация каждый день"
    const val KAPITALIZACIYA_PRIBAVLYAYUTSYA_K_VKLADU: String = "Капитализация — прибавляются к вкладу"
    const val KAZHDYY_MESYAC_NA_KARTU: String = "Каждый месяц на карту или счёт"

    // Охват расчётной колонки
    const val SROK_VYSHEL_DENGI_S: String = "срок вышел {0} — деньги с процентами на счёте, без процентов"
    /**
     * V_KONCE_SROKA and V_KONCE_SROKA_2 differ only in the capital letter, so pick by position in
     * the sentence. The {0} variant is V_KONCE_SROKA_3 at the end of the object.
     */
    const val V_KONCE_SROKA: String = "в конце срока"
    const val V_KONCE_SROKA_2: String = "В конце срока"
    const val NA_SCHETE_BEZ_PROCENTOV: String = "на счёте, без процентов"
    const val SROK: String = "срок {0}"

    // Формы проекции по режиму вклада
    const val S_KAPITALIZACIEY: String = "с капитализацией"
    const val S_KAPITALIZACIEY_KAZHDYY_DEN: String = "с капитализацией каждый день"

    // Поля диалога вклада/счёта
    const val NOVAYA_POZICIYA: String = "Новая позиция"
    const val DOBAVIT_POZICIYU: String = "Добавить позицию"
    const val NAZVANIE: String = "Название"
    const val SUMMA: String = "Сумма"
    const val STAVKA: String = "Ставка, %"
    const val CHTO_DOBAVLYAEM: String = "Что добавляем"
    const val NAKOPITELNYY_SCHET: String = "Накопительный счёт"
    const val NAPRIMER_NAKOPITELNYY: String = "Например, Накопительный"
    const val NAPRIMER_OSNOVNOY_SCHET: String = "Например, Основной счёт"
    const val NEOBYAZATELNO: String = "необязательно"
    const val DATA_OTKRYTIYA_VKLADA: String = "Дата открытия"
    const val DATA_OKONCHANIYA_VKLADA: String = "Дата окончания"
    const val SOHRANIT: String = "Сохранить"
    const val STOIMOST: String = "Стоимость"

    // Ошибки проверки полей
    const val STAVKA_OT_DO: String = "Ставка — от 0 до 100 %"
    const val DATA_OKONCHANIYA_POZZHE_DATY: String = "Дата окончания — позже даты открытия"
    const val DATA_OTKRYTIYA_NE_V: String = "Дата открытия — не в будущем"
    const val SROK_VKLADA_DO_LET: String = "Срок вклада — до 30 лет"

    // Пикер даты окончания
    const val VYBERITE_DATU_OKONCHANIYA_VKLADA: String = "Выберите дату окончания вклада"

    // Причины, по которым форма не сохраняется
    const val VVEDITE_NAZVANIE: String = "Введите название"
    const val VVEDITE_SUMMU: String = "Введите сумму"
    const val VYBERITE_DATU_OKONCHANIYA: String = "Выберите дату окончания"

    // Переоткрытие вклада
    const val PEREOTKRYT: String = "Переоткрыть"
    /**
     * Repeats the balance name DENGI_NA_SCHETE inside «» as literal text, so renaming that label
     * leaves this hint and PEREVEDENO_NA_SCHET stale.
     */
    const val PEREOTKRYT_HINT: String =
        "Вклад откроется заново с сегодняшнего дня на полгода — даты и сумму можно поменять. Сумма вклада спишется с «Денег на счёте»."

    // Статусы и диалог удаления
    const val PEREVEDENO_NA_SCHET: String = "закрыт {0} — деньги перенесены в «Деньги на счёте»"
    const val UDALITSYA_SEGODNYA: String = "удалится сегодня"
    const val UDALITSYA_CHEREZ: String = "удалится через {0}"

    // Сортировка
    const val PO_DATE: String = "По дате"
    const val PO_STAVKE: String = "По ставке"
    const val PO_SUMME: String = "По сумме"

    // Формы слов для сроков
    const val DEN: String = "день"
    const val DNYA: String = "дня"
    const val DNEY: String = "дней"
    const val MESYAC: String = "месяц"
    const val MESYACA: String = "месяца"
    const val MESYACEV: String = "месяцев"
    const val GOD: String = "год"
    const val GODA: String = "года"
    const val LET: String = "лет"

    // Сокращения сумм
    const val TYS: String = "{0} т"
    const val MLN: String = "{0} м"

    const val SCHETOV_POKA_NET_DOBAVTE: String =
        "Счетов пока нет. Добавьте вклад, накопительный счёт или просто деньги на счёте — они появятся в портфеле, а проценты по вкладам — в календаре."
    const val ZAGRUZHAYU: String = "Загружаю…"
    const val SOHRANYAYU: String = "Сохраняю…"
    const val ZAGRUZHAYU_SCHETA: String = "Загружаю счета…"
    /**
     * UDALIT_2 is the bare button label, while UDALIT is the confirmation question with {0} inside
     * guillemets.
     */
    const val UDALIT_2: String = "Удалить"
    const val IZMENIT: String = "Изменить"
    const val DOBAVIT: String = "Добавить"
    const val UDALIT: String = "Удалить «{0}»?"
    const val OTMENA: String = "Отмена"
    const val VKLAD: String = "Вклад"
    const val ZAMETKA: String = "Заметка"
    const val PROCENTY: String = "Проценты"
    const val ZAPIS_NE_NAYDENA: String = "Запись не найдена"
    const val S_BEZ_SROKA: String = "с {0}, без срока"
    const val V_KONCE_SROKA_3: String = "в конце срока: {0}"
}
