/*
 * Holds the Russian interface text for adding a portfolio as compile-time string constants in one
 * object, so screens refer to each phrase by name. Because they are const val, each value is
 * copied into the code that uses it, so changing a string means rebuilding that code.
 */
package com.privinia.ivest_control.domain.i18n.ru

/** Строки для добавления портфеля */
object AddPortfolioRu {
    const val BANK = "Банк"
    /**
     * The hint quotes the labels of two other actions in guillemets, so renaming those actions
     * leaves this text out of date.
     */
    const val BEZ_TOKENA_HINT = "Токен не нужен: позиции добавьте сами — вручную или импортом отчёта брокера (Excel или CSV со сделками). Подключить токен можно позже: «Изменить счёт» → «Подключить по токену»."
    const val BROKER = "Брокер"
    const val BROKERSKIY_SCHET = "Брокерский счёт"
    /**
     * Same words as BROKERSKIY_SCHET but in lower case. The two are separate constants, so an edit
     * to one does not carry over to the other.
     */
    const val BROKERSKIY_SCHET_2 = "брокерский счёт"
    const val DOBAVIT_PORTFEL = "Добавить портфель"
    const val DRUGOY_BANK = "Другой банк"
    const val DRUGOY_BROKER = "Другой брокер"
    const val FAYL_S_TOKENOM = "Файл с токеном"
    const val FAYL_TXT_S_TOKENOM = "Файл .txt с токеном"
    const val HRANITE_EGO_KAK_PAROL = "Храните его как пароль. Все запросы приложения к брокеру — только на чтение."
    const val IIS = "ИИС-3"
    const val IIS_TIP_A_VYCHET = "ИИС тип А (вычет на взносы)"
    const val IIS_TIP_B_VYCHET = "ИИС тип Б (вычет на доход)"
    const val IZMENIT = "Изменить"
    const val NACHNITE_VVODIT_NAZVANIE = "Начните вводить название"
    const val NAPRIMER_BROKERSKIY_SCHET = "Например, Брокерский счёт"
    const val NAPRIMER_SBERBANK = "Например, Сбербанк"
    const val NAZVANIE = "Название"
    const val NE_UDALOS_PROCHITAT_FAYL = "Не удалось прочитать файл с токеном"
    /**
     * The {0} placeholder stays literal unless the caller substitutes a value, such as the name of
     * the option to fall back to.
     */
    const val NICHEGO_NE_NASHLOS_VYBERITE = "Ничего не нашлось — выберите «{0}»"
    const val NOVYY_PORTFEL = "Новый портфель"
    const val OTMENA = "Отмена"
    /**
     * Paired with SVERNUT. The arrow glyphs ▾ and ▴ are part of the strings themselves.
     */
    const val PODROBNEE = "Подробнее ▾"
    const val POKAZAT = "Показать"
    const val PO_TOKENU = "По токену"
    /**
     * Repeats the manual and file-import wording of BEZ_TOKENA_HINT, so edits to one may need to
     * be made in the other.
     */
    const val PRILOZHENIE_POKA_NE_MOZHET = "Приложение пока не может работать с API этого брокера. Позиции добавляются вручную или импортом отчёта брокера: файл Excel или CSV со сделками. Всё остальное работает как обычно: позиции, доход, календарь выплат."
    const val PRILOZHENIE_PROCHITAET_TOKEN_IZ = "Приложение прочитает токен из файла и отправит на сервер."
    const val PROVERYAYU_TOKEN_U_BROKERA = "Проверяю токен у брокера — это может занять до минуты…"
    const val SKRYT = "Скрыть"
    const val SVERNUT = "Свернуть ▴"
    const val SYUDA_DOBAVLYAYUTSYA_VKLADY_NAKOPITELNYE = "Сюда добавляются вклады, накопительные счета и просто деньги на счёте: проценты и сроки указываются у каждого счёта отдельно."
    const val TOKEN = "Токен"
    const val TOKEN_ETO_KLYUCH_DOSTUPA = "Токен — это ключ доступа к вашему брокерскому счёту"
    /**
     * A single string whose bullet lines are split by embedded \n characters, so it shows
     * correctly only where the text view keeps line breaks.
     */
    const val TOKEN_OTPRAVLYAETSYA_NA_VASH = "• Токен отправляется на ваш сервер Invest один раз, сервер хранит его в зашифрованном виде и никому не отдаёт — даже этому приложению. На телефоне токен не сохраняется.\n• Если выбрать файл, приложение прочитает токен из него и отправит на сервер.\n• Сервер передаёт токен только брокеру — по защищённому соединению.\n• Приложение только получает данные: позиции, деньги на счёте, операции и графики купонов. Заявок оно не выставляет и денег не переводит.\n• Т-Банк: выпускайте токен с доступом «Только для чтения» — даже если он попадёт к посторонним, торговать с ним будет нельзя.\n• Финам: в документации не описан выбор прав для токена — считайте, что он даёт полный доступ, и храните его особенно бережно.\n• БКС: создайте в веб-версии БКС Мир инвестиций токен API «для чтения» — токен для торговли приложение не примет. Токен действует 90 дней, потом создайте новый.\n• Не пересылайте токен и не кладите файл с ним в общие папки. Если токен мог попасть к посторонним — отозвите его в личном кабинете брокера и выпустите новый."
    const val UYDET_NA_SERVER_V = "Уйдёт на сервер в зашифрованном виде; на телефоне не сохраняется."
    /**
     * Lists the brokers whose positions load by token. The text must be edited by hand if that set
     * changes.
     */
    const val U_T_BANKA_I = "У Т-Банка, Финама и БКС позиции загрузит сам сервер по токену. У остальных брокеров позиции добавляются вручную или импортом из файла."
    const val VID_SCHETA = "Вид счёта"
    const val VRUCHNUYU_BEZ_TOKENA = "Вручную, без токена"
    const val VSTAVTE_TOKEN = "Вставьте токен"
    const val VVESTI_TOKEN = "Ввести токен"
    const val VYBERITE_BANK = "Выберите банк"
    const val VYBERITE_BROKERA = "Выберите брокера"
    const val VYBERITE_FAYL_S_TOKENOM = "Выберите файл с токеном"
    /**
     * Ends with the single ellipsis character, not three dots.
     */
    const val VYBRAT = "Выбрать…"
}
