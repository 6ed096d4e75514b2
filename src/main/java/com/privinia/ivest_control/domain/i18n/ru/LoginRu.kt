/*
 * Holds fixed Russian labels for the login, registration, password-recovery and server-address
 * screens as compile-time constants in one object. Values with numbered placeholders such as {0}
 * and {1} are templates that stay unformatted here, so each substitution happens wherever the
 * constant is read.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Russian UI strings for the login/registration screen.
 *
 * Constants with format placeholders (e.g. {0}) must be formatted by the caller.
 */
public object LoginRu {
    // Mode toggle
    public const val VHOD: String = "Вход"
    public const val REGISTRACIYA: String = "Регистрация"

    // Primary action button labels
    public const val VOYTI: String = "Войти"
    /**
     * Busy variant of VOYTI, ending in a single ellipsis character rather than three dots.
     * SOZDAT_AKKAUNT and REGISTRIRUYU below form the same idle and busy pair for registration.
     */
    public const val VHOZHU: String = "Вхожу…"
    public const val SOZDAT_AKKAUNT: String = "Создать аккаунт"
    public const val REGISTRIRUYU: String = "Регистрирую…"

    // Mode switch labels
    public const val UZHE_EST_AKKAUNT_VOYTI: String = "← Уже есть аккаунт — войти"
    public const val ZAREGISTRIROVATSYA: String = "Зарегистрироваться"

    // Name field (registration)
    public const val IMYA: String = "Имя"
    public const val NEOBYAZATELNO: String = "необязательно"

    // Password fields
    public const val PAROL: String = "Пароль"
    public const val POKAZAT_PAROL: String = "Показать пароль"
    public const val SKRYT_PAROL: String = "Скрыть пароль"
    public const val PAROLI_NE_SOVPADAYUT: String = "Пароли не совпадают"

    // Password requirements hint
    public const val NE_KOROCHE_SIMVOLOV_STROCHNAYA: String =
        "не короче 10 символов; строчная и заглавная буква и цифра; без простых последовательностей (1234, abcd) и 4 одинаковых символов подряд"

    // Registration consent hint
    public const val REGISTRIRUYAS_VY_SOGLASHAETES: String =
        "Регистрируясь, вы соглашаетесь на обработку персональных данных по политике конфиденциальности."

    // Privacy policy link label
    public const val POLITIKA_KONFIDENCIALNOSTI: String = "Политика конфиденциальности"

    // Success messages
    public const val OTKROYTE_SSYLKU_IZ_PISMA: String =
        "{0}. Откройте ссылку из письма, затем войдите."

    /**
     * The one-hour link lifetime is written into the text itself rather than passed as a
     * placeholder, so it changes only by editing this string.
     */
    public const val PRISHLEM_NA_POCHTU_SSYLKU: String =
        "Пришлём на почту ссылку для нового пароля. Ссылка действует 1 час."
    public const val ESCHE_RAZ: String = "Ещё раз"

    // Forgot password
    public const val ZABYLI_PAROL: String = "Забыли пароль?"
    public const val VOSSTANOVLENIE_PAROLYA: String = "Восстановление пароля"
    public const val VVEDITE_EMAIL_I_PAROL: String = "Введите email и пароль"
    public const val OTPRAVIT_SSYLKU: String = "Отправить ссылку"
    public const val OTPRAVLYAYU_SSYLKU: String = "Отправляю ссылку…"
    public const val PROVERTE_POCHTU: String = "Проверьте почту"
    public const val PISMO_OTPRAVLENO: String = "Письмо отправлено"
    /**
     * Ends with a colon and a space and has no placeholder, so text is appended directly after it.
     * PAROL_2 instead wraps its single argument and adds a closing period: an argument X gives
     * "Пароль: X.".
     */
    public const val PAROL_3: String = "Пароль: "
    public const val PAROL_2: String = "Пароль: {0}."
    public const val OTPRAVIT_PISMO_PODTVERZHDENIYA_ESCHE: String = "Отправить письмо подтверждения ещё раз"
    public const val OTPRAVLYAYU_PISMO: String = "Отправляю письмо…"
    public const val NAZAD_KO_VHODU: String = "← Назад ко входу"
    public const val OTMENA: String = "Отмена"

    // Server URL input
    public const val SERVER: String = "Сервер: {0}"
    public const val ADRES: String = "Адрес…"
    public const val ADRES_SERVERA: String = "Адрес сервера {0}"
    /**
     * Takes two arguments: {0} follows the words "Адрес сервера", and {1} fills the parenthesised
     * default named for an empty field.
     */
    public const val ADRES_SERVERA_PUSTO_STANDARTNYY: String =
        "Адрес сервера {0} (пусто — стандартный {1}):"
    public const val SERVER_2: String = "Сервер"
    /**
     * The example address inside this message is literal text, not a placeholder.
     */
    public const val ADRES_SERVERA_NE_PODHODIT: String =
        "Адрес сервера не подходит: нужен адрес вида https://server.example"
}
