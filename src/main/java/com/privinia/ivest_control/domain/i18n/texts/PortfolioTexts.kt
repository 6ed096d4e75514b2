package com.privinia.ivest_control.domain.i18n.texts

/** Тексты экранов портфеля. */
val PORTFOLIO_TEXTS: Map<String, String> = mapOf(
    "Данные на {0}" to "Data as of {0}",
    "{0}: нет данных — {1}" to "{0}: no data — {1}",
    "Все счета вместе" to "All portfolios combined",
    "Изменить счёт" to "Edit account",
    "Название счёта" to "Account name",
    "Подключить по токену" to "Connect with a token",
    "Позиции, деньги и сделки будет загружать сервер по токену брокера. " +
        "Токен уйдёт на сервер в зашифрованном виде; на телефоне не сохраняется." to
        "The server will load positions, cash and trades using the broker token. " +
        "The token is sent to the server encrypted and isn't stored on the phone.",
    "Удалить сделки, внесённые вручную и из отчёта, — иначе бумаги задвоятся с позициями брокера" to
        "Delete trades entered manually or imported from a report — otherwise they will duplicate the broker's positions",
    "Подключить" to "Connect",
    "Цвет" to "Color",
    "Сохранить" to "Save",
    "Добавьте первый портфель" to "Add your first portfolio",
    "Удалить портфель" to "Delete portfolio",
    "Нет данных — {0}" to "No data — {0}",
    "Стоимость счёта" to "Account value",
    "обновлено {0}" to "updated {0}",
    "Позиции не получены — {0}" to "Couldn't load positions — {0}",
    "брокер не ответил" to "the broker didn't respond",
    "брокерский счёт" to "brokerage account",
    "Брокерский счёт" to "Brokerage account",
    "ИИС-3" to "IIA-3",
    "Т-Банк" to "T-Bank",
    "Управление портфелями" to "Manage portfolios",
    "Цвет портфеля «{0}»" to "“{0}” color",
    "Удалить портфель «{0}»?\nОн исчезнет на всех устройствах." to
        "Delete portfolio “{0}”?\nIt will be removed from all your devices.",
    " Токен брокера сервер сотрёт." to " The server will erase the broker token.",
    "Забыть токен" to "Forget token",
    "Сервер сотрёт токен портфеля «{0}». Позиции перенесём в сделки по цене покупки, " +
        "дальше портфель ведётся вручную: сделки, импорт отчёта брокера." to
        "The server will erase the token for “{0}”. " +
        "Positions will be converted into trades at the purchase price; " +
        "from then on you manage the portfolio manually, with trades and broker report imports.",
)
