package com.privinia.ivest_control.domain.i18n.texts

// ============================================================================
//   AddPortfolioTexts.kt — словарь для экрана «Новый портфель».
//
//   Map<String, String>: RU-ключ → EN-значение.
//   Ключ — ровно русская строка из экрана.
// ============================================================================
val ADD_PORTFOLIO_TEXTS: Map<String, String> = mapOf(
    // ── Заголовок / шапка / форма ────────────────────────────────────────────
    "Новый портфель"   to "New portfolio",
    "Название"         to "Name",
    "Брокер"           to "Broker",
    "Выберите брокера" to "Choose a broker",
    "Счёт"             to "Account",

    // ── Ввод токена ──────────────────────────────────────────────────────────
    "Токен"                       to "Token",
    "Файл .txt с токеном"         to ".txt file with the token",
    "Выбрать…"                    to "Choose…",
    "Свернуть ▴"                  to "Less ▴",
    "Подробнее ▾"                 to "More ▾",
    "Ввести токен"                to "Enter token",
    "Файл с токеном"              to "Token file",
    "Не удалось прочитать файл с токеном" to "Couldn't read the token file",
    "Выберите файл с токеном"     to "Choose the token file",
    "Проверяю токен у брокера — это может занять до минуты…"
        to "Checking the token with the broker — this may take up to a minute…",

    // ── Панель безопасности токена (перевод целиком, маркеры «•» в строке) ───
    "Токен — это ключ доступа к вашему брокерскому счёту" to
        "A token is a key to your brokerage account",
    "Храните его как пароль. Все запросы приложения к брокеру — только на чтение." to
        "Keep it like a password. All of the app's requests to the broker are read-only.",
    "• Токен отправляется на ваш сервер Invest один раз, сервер хранит его в зашифрованном виде и никому не отдаёт — даже этому приложению. На телефоне токен не сохраняется.\n" +
        "• Если выбрать файл, приложение прочитает токен из него и отправит на сервер.\n" +
        "• Сервер передаёт токен только брокеру — по защищённому соединению.\n" +
        "• Приложение только получает данные: позиции, деньги на счёте, операции и графики купонов. Заявок оно не выставляет и денег не переводит.\n" +
        "• Т-Банк: выпускайте токен с доступом «Только для чтения» — даже если он попадёт к посторонним, торговать с ним будет нельзя.\n" +
        "• Финам: в документации не описан выбор прав для токена — считайте, что он даёт полный доступ, и храните его особенно бережно.\n" +
        "• БКС: создайте в веб-версии БКС Мир инвестиций токен API «для чтения» — токен для торговли приложение не примет. Токен действует 90 дней, потом создайте новый.\n" +
        "• Не пересылайте токен и не кладите файл с ним в общие папки. Если токен мог попасть к посторонним — отзовите его в личном кабинете брокера и выпустите новый."
        to "• The token is sent to your Invest server once; the server stores it encrypted and gives it to no one — not even to this app. The token is not stored on the phone.\n" +
           "• If you choose a file, the app reads the token from it and sends it to the server.\n" +
           "• The server passes the token only to the broker — over a secure connection.\n" +
           "• The app only reads data: positions, cash, operations and coupon schedules. It does not place orders or transfer money.\n" +
           "• T-Bank: issue a token with “Read only” access — even if strangers get it, they won't be able to trade.\n" +
           "• Finam: the documentation doesn't describe token permissions — assume it gives full access and keep it especially safe.\n" +
           "• BCS: create a “read-only” API token in the BCS World of Investments web version — the app won't accept a trading token. The token is valid for 90 days, then create a new one.\n" +
           "• Don't forward the token or put the file with it in shared folders. If the token may have reached strangers — revoke it in your broker account and issue a new one.",

    // ── Баннер шифрования токена ─────────────────────────────────────────────
    "Уйдёт на сервер в зашифрованном виде; на телефоне не сохраняется."
        to "Sent to the server encrypted; not stored on the phone.",

    // ── Панель безопасности файла .txt ───────────────────────────────────────
    "Приложение прочитает токен из файла и отправит на сервер."
        to "The app reads the token from the file and sends it to the server.",

    // ── Вид счёта ────────────────────────────────────────────────────────────
    "Вид счёта"                 to "Account type",
    "По токену"                 to "With a token",
    "Вручную, без токена"       to "Manually, no token",
    "Токен не нужен: позиции добавите сами — вручную или импортом отчёта брокера (Excel или CSV со сделками). Подключить токен можно позже: «Изменить счёт» → «Подключить по токену»."
        to "No token needed: you add positions yourself, manually or by importing a broker report (an Excel or CSV file with trades). You can connect a token later: “Edit account” → “Connect with a token”.",
    "ИИС тип А (вычет на взносы)" to "IIA type A (deduction on contributions)",
    "ИИС тип Б (вычет на доход)"  to "IIA type B (deduction on income)",

    // ── Нет коннектора к API брокера ─────────────────────────────────────────
    "Приложение пока не может работать с API этого брокера. Позиции добавляются вручную или импортом отчёта брокера: файл Excel или CSV со сделками. Всё остальное работает как обычно: позиции, доход, календарь выплат."
        to "The app can't work with this broker's API yet. Positions are added manually or by importing a broker report: an Excel or CSV file with trades. Everything else works as usual: positions, income, payout calendar."
)
