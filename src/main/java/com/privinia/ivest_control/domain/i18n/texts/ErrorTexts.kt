/*
 * Holds a fixed table that maps Russian error messages to their English wording, with the exact
 * Russian text as each key.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * A lookup must match the whole key, punctuation included: the session message ends with a period
 * and the others do not. The {0} in the rejected-request entry carries into the English text.
 */
val ERROR_TEXTS: Map<String, String> = mapOf(
    "Нет связи с сервером. Проверьте подключение к интернету и попробуйте ещё раз" to "No connection to the server. Check your internet connection and try again",
    "Сервер долго не отвечает. Попробуйте ещё раз через минуту" to "The server is taking too long to respond. Try again in a minute",
    "Сервер временно недоступен — возможно, он обновляется. Попробуйте через минуту" to "The server is temporarily unavailable — it may be updating. Try again in a minute",
    "На сервере произошла ошибка. Попробуйте ещё раз позже" to "Something went wrong on the server. Try again later",
    "Сеанс закончился — войдите заново." to "Your session has ended — please sign in again.",
    "Сервер не принял запрос (код {0})" to "The server rejected the request (code {0})",
    "Нужно войти" to "Please sign in",
)
