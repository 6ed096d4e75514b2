/*
 * Maps each Russian string of the sign-in, sign-up, password-reset and server-address screens to
 * its English text. Keys are whole Russian phrases, and different keys can share one value: both
 * Вход and Войти become Sign in.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * Placeholders keep their index but not their position. In the server-address entry, {0} moves
 * from after the words to before them, so any filling must go by index. A key gives no context, so
 * every use of Ещё раз becomes Confirm password. The address-format message gives a different
 * example address in English than in Russian. mapOf keeps the entries in this order, and if a key
 * were repeated, the later value would win.
 */
val LOGIN_TEXTS: Map<String, String> = mapOf(
    "Вход" to "Sign in",
    "Регистрируясь, вы соглашаетесь на обработку персональных данных по политике конфиденциальности." to "By signing up, you agree to the processing of your personal data under the privacy policy.",
    "Политика конфиденциальности" to "Privacy policy",
    "Регистрация" to "Sign up",
    "Восстановление пароля" to "Reset password",
    "Пароль" to "Password",
    "Показать пароль" to "Show password",
    "Скрыть пароль" to "Hide password",
    "Войти" to "Sign in",
    "Отправить письмо подтверждения ещё раз" to "Resend confirmation email",
    "Создать аккаунт" to "Create account",
    "Забыли пароль?" to "Forgot password?",
    "Имя" to "Name",
    "необязательно" to "optional",
    "Ещё раз" to "Confirm password",
    "Зарегистрироваться" to "Sign up",
    "← Уже есть аккаунт — войти" to "← Already have an account? Sign in",
    "Пришлём на почту ссылку для нового пароля. Ссылка действует 1 час." to "We'll email you a link to set a new password. The link is valid for 1 hour.",
    "Отправить ссылку" to "Send link",
    "← Назад ко входу" to "← Back to sign in",
    "Сервер: {0}" to "Server: {0}",
    "Сервер" to "Server",
    "Адрес…" to "Address…",
    "Адрес сервера {0}" to "{0} server address",
    "Адрес сервера {0} (пусто — стандартный {1}):" to "{0} server address (leave empty for the default, {1}):",
    "Адрес сервера не подходит: нужен адрес вида https://investment-control.ru" to "This server address won't work: it should look like https://server.example",
    "Пароль: {0}." to "Password: {0}.",
    "не короче 10 символов; строчная и заглавная буква и цифра; без простых последовательностей (1234, abcd) и 4 одинаковых символов подряд" to "at least 10 characters; a lowercase letter, an uppercase letter and a digit; no simple sequences (1234, abcd) and no 4 identical characters in a row",
    "Введите email и пароль" to "Enter your email and password",
    "Вхожу…" to "Signing in…",
    "Отправляю письмо…" to "Sending email…",
    "Письмо отправлено" to "Email sent",
    "Пароли не совпадают" to "Passwords don't match",
    "Регистрирую…" to "Creating account…",
    "{0}. Откройте ссылку из письма, затем войдите." to "{0}. Open the link in the email, then sign in.",
    "Проверьте почту" to "Check your email",
    "Отправляю ссылку…" to "Sending the link…",
)
