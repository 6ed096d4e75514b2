package com.privinia.ivest_control.domain.i18n.texts

/**
 * EN-зеркало сообщений валидации: ключ — русская строка из кода, значение — английский перевод.
 */
val VALIDATION_TEXTS: Map<String, String> = mapOf(
    "Вставьте токен" to "Paste the token",
    "Токен — это одна строка. Похоже, вставилось несколько строк" to
        "A token is a single line. It looks like several lines were pasted",
    "В токене не должно быть пробелов — скопируйте его заново целиком" to
        "A token can't contain spaces — copy the whole token again",
    "Токен слишком короткий — скопируйте его из кабинета брокера целиком" to
        "The token is too short — copy the whole token from your broker account",
    "Токен слишком длинный (больше {0} символов) — это не токен брокера" to
        "The token is too long (more than {0} characters) — this is not a broker token",
    "В токене есть недопустимые символы (допустимы латиница, цифры и . _ - + / =)" to
        "The token has invalid characters (allowed: Latin letters, digits and . _ - + / =)",
    "Это токен БКС для торговли — для приложения создайте токен только для чтения (им нельзя выставлять заявки)" to
        "This is a BCS trading token — create a read-only token for the app (it can't place orders)",
    "Это не токен API БКС для чтения — скопируйте его из веб-версии БКС Мир инвестиций целиком" to
        "This isn't a read-only BCS API token — copy it in full from the BCS World of Investments web version",
    "Токен Т-Банка начинается с «t.» — проверьте, что скопирован токен Т-Инвестиций" to
        "A T-Bank token starts with “t.” — check that you copied a T-Invest token",
    "Файл слишком большой для токена (больше {0} КБ) — выберите файл, в котором только токен" to
        "The file is too large for a token (over {0} KB) — choose a file that contains only the token",
    "Это не текстовый файл — выберите .txt, в котором только токен" to
        "This is not a text file — choose a .txt file that contains only the token",
    "Файл не в текстовом формате UTF-8 — выберите .txt, в котором только токен" to
        "The file is not UTF-8 text — choose a .txt file that contains only the token",
    "Файл пустой — в нём должен быть токен" to
        "The file is empty — it should contain the token",
    "В файле больше одной строки — в нём должен быть только токен" to
        "The file has more than one line — it should contain only the token",
    "Выберите текстовый файл .txt с токеном" to
        "Choose a .txt text file with the token",
    "Введите название портфеля" to
        "Enter a portfolio name",
    "Название — не длиннее {0} символов" to
        "Name must be {0} characters or fewer",
    "В названии есть недопустимые символы" to
        "The name has invalid characters",
    "Введите email" to
        "Enter your email",
    "Проверьте email — он выглядит неправильно" to
        "This email address doesn't look right",
    "Имя — не длиннее {0} символов" to
        "Name must be {0} characters or fewer",
    "В имени есть недопустимые символы" to
        "The name has invalid characters",
    "Пароль — не длиннее {0} символов" to
        "Password must be {0} characters or fewer",
    "В пароле есть невидимые или управляющие символы — наберите его заново" to
        "The password contains invisible or control characters — type it again",
)
