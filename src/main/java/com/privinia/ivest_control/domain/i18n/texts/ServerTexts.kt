/*
 * Holds a fixed table from Russian message texts to English ones, initialized once as a read-only
 * top-level map. A translation is found by looking up the whole Russian sentence as the key, so
 * every character, case included, has to match. The entries cover sign-in, password and email
 * flows, portfolio and broker token errors, and short lowercase phrases about data that could not
 * be fetched.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * Keys are compared with String equality, so the em dash, the «» quotes, the letter ё and any
 * trailing punctuation are part of the key; changing any of them where the text is produced makes
 * get return null for it. For example, the key starting with Брокер and the one starting with
 * брокер are separate entries with different English texts. The two keys Пароль указан неверно and
 * Неверный пароль both map to Incorrect password, which is allowed because only keys must be
 * unique. If a key were listed twice, mapOf would keep the later value without error, and it
 * iterates in the listed order.
 */
val SERVER_TEXTS: Map<String, String> = mapOf(
    "не короче 10 символов; строчная и заглавная буква и цифра; без пробелов по краям, без 4 одинаковых символов подряд и простых последовательностей (1234, abcd, qwer); не часть email и не из списка частых паролей" to "at least 10 characters; a lowercase letter, an uppercase letter and a digit; no spaces at the ends, no 4 identical characters in a row and no simple sequences (1234, abcd, qwer); not part of your email and not a common password",
    "Неверный email или пароль" to "Incorrect email or password",
    "Сеанс закончился — войдите заново" to "Your session has ended — please sign in again",
    "Нужно войти заново (ключ доступа истёк или недействителен)" to "Please sign in again (the access key expired or is invalid)",
    "Пароль указан неверно" to "Incorrect password",
    "Неверный пароль" to "Incorrect password",
    "Пользователь не найден" to "User not found",
    "Пароль изменён — войдите с новым паролем" to "Password changed — sign in with the new password",
    "Ссылка недействительна или устарела — запросите новое письмо" to "The link is invalid or expired — request a new email",
    "Проверьте почту (и папку «Спам»). Новому адресу придёт ссылка для подтверждения — откройте её, затем войдите. Если на этот адрес уже есть аккаунт, придёт письмо об этом — войдите или восстановите пароль" to "Check your inbox (and the Spam folder). We'll send a confirmation link to a new address — open it, then sign in. If an account already exists for this address, we'll email you about it — sign in or reset your password",
    "Если адрес указан верно, на него придёт письмо со ссылкой — проверьте почту (и папку «Спам»)" to "If the address is correct, an email with a link will arrive — check your inbox (and the Spam folder)",
    "Не получилось отправить письмо — попробуйте ещё раз через минуту" to "Couldn't send the email — try again in a minute",
    "Неверный адрес электронной почты" to "Invalid email address",
    "Email подтверждён" to "Email confirmed",
    "Внутренняя ошибка сервера — повторите позже" to "Internal server error — try again later",
    "Портфель не найден" to "Portfolio not found",
    "Портфель с таким названием уже есть" to "A portfolio with this name already exists",
    "Брокер не ответил вовремя — проверьте токен ещё раз чуть позже" to "The broker didn't respond in time — check the token again a bit later",
    "Не удалось расшифровать токен — введите токен портфеля заново" to "Couldn't decrypt the token — enter the portfolio token again",
    "брокер не ответил вовремя — нажмите «Обновить» чуть позже" to "the broker didn't respond in time — tap “Refresh” a bit later",
    "брокер не принял токен — проверьте, что токен действующий" to "the broker rejected the token — check that the token is valid",
    "сервер брокера недоступен — проверьте интернет или повторите позже" to "the broker's server is unavailable — check your internet connection or try again later",
    "слишком много запросов к брокеру — подождите минуту" to "too many requests to the broker — wait a minute",
    "у токена нет прав на этот счёт" to "the token has no access to this account",
    "неизвестная ошибка" to "unknown error",
    "календарь выплат не посчитан — повторите позже" to "the payout calendar couldn't be calculated — try again later",
    "изменение за месяц не посчитать" to "the monthly change can't be calculated",
    "логотипы не загружены" to "couldn't load logos",
    "графики купонов не получены" to "couldn't load coupon schedules",
    "дивиденды не получены" to "couldn't load dividends",
    "курсы валют не получены" to "couldn't load exchange rates",
)
