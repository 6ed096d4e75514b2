/*
 * Holds the Russian hint texts shown under the login, registration, portfolio-name and token
 * fields, along with the messages for importing a token from a TXT file. Each text is a
 * compile-time constant inside an internal object. Some texts contain a {0} slot that the caller
 * must fill with a limit before display; the rest are shown as they are.
 */
package com.privinia.ivest_control.domain.i18n.ru

/** Строковые ресурсы подсказок валидации (русский). */
internal object ValidationRu {
    // Helper-тексты под полями логина/регистрации
    const val VVEDITE_EMAIL = "Введите email"

    const val V_IMENI_EST_NEDOPUSTIMYE = "В имени есть недопустимые символы"

    /**
     * The {0} slot takes the maximum password length in characters; with 64 the text reads "Пароль
     * — не длиннее 64 символов".
     */
    const val PAROL_NE_DLINNEE_SIMVOLOV = "Пароль — не длиннее {0} символов"

    const val IMYA_NE_DLINNEE_SIMVOLOV = "Имя — не длиннее {0} символов"

    const val PROVERTE_EMAIL_ON_VYGLYADIT = "Проверьте email — он выглядит неправильно"

    const val V_TOKENE_NE_DOLZHNO = "В токене не должно быть пробелов — скопируйте его заново целиком"

    /**
     * Besides the message, this text lists the token characters the user is told are allowed:
     * Latin letters, digits and . _ - + / =.
     */
    const val V_TOKENE_EST_NEDOPUSTIMYE = "В токене есть недопустимые символы (допустимы латиница, цифры и . _ - + / =)"

    const val V_PAROLE_EST_NEVIDIMYE = "В пароле есть невидимые или управляющие символы — наберите его заново"

    const val NAZVANIE_NE_DLINNEE_SIMVOLOV = "Название — не длиннее {0} символов"

    const val V_NAZVANII_EST_NEDOPUSTIMYE = "В названии есть недопустимые символы"

    const val VVEDITE_NAZVANIE_PORTFELYA = "Введите название портфеля"

    // Подсказки ввода токена и импорта TXT-файла с токеном
    const val TOKEN_ETO_ODNA_STROKA = "Токен — это одна строка. Похоже, вставилось несколько строк"

    /**
     * The {0} slot takes the token's character limit, the one the pasted text exceeded.
     */
    const val TOKEN_SLISHKOM_DLINNYY_BOLSHE = "Токен слишком длинный (больше {0} символов) — это не токен брокера"

    const val TOKEN_SLISHKOM_KOROTKIY_SKOPIRUYTE = "Токен слишком короткий — скопируйте его из кабинета брокера целиком"

    const val TOKEN_T_BANKA_NACHINAETSYA = "Токен Т-Банка начинается с «t.» — проверьте, что скопирован токен Т-Инвестиций"

    /**
     * Unlike the other limits, {0} here is a size in kilobytes rather than a character count.
     */
    const val FAYL_SLISHKOM_BOLSHOY_DLYA = "Файл слишком большой для токена (больше {0} КБ) — выберите файл, в котором только токен"

    const val FAYL_NE_V_TEKSTOVOM = "Файл не в текстовом формате UTF-8 — выберите .txt, в котором только токен"

    const val FAYL_PUSTOY_V_NEM = "Файл пустой — в нём должен быть токен"

    const val TOKEN_BKS_DLYA_TORGOVLI = "Это токен БКС для торговли — для приложения создайте токен только для чтения (им нельзя выставлять заявки)"

    const val VSTAVTE_TOKEN = "Вставьте токен"

    const val VYBERITE_TEKSTOVYY_FAYL_TXT = "Выберите текстовый файл .txt с токеном"

    const val V_FAYLE_BOLSHE_ODNOY = "В файле больше одной строки — в нём должен быть только токен"

    const val ETO_NE_TOKEN_BKS = "Это не токен API БКС для чтения — скопируйте его из веб-версии БКС Мир инвестиций целиком"

    const val ETO_NE_TEKSTOVYY_FAYL = "Это не текстовый файл — выберите .txt, в котором только токен"
}
