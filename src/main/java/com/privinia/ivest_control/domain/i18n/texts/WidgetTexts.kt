package com.privinia.ivest_control.domain.i18n.texts

/**
 * EN-тексты виджета: ключ — русская строка из кода, значение — английский перевод.
 */
val WIDGET_TEXTS: Map<String, String> = mapOf(
    "Мои портфели" to "My portfolios",
    "Ближайшие выплаты" to "Upcoming payouts",
    "Обновлено {0}" to "Updated {0}",
    "Обновляю…" to "Updating…",
    "Не обновилось — нет связи с сервером" to "Not updated: no connection to the server",
    "Откройте приложение и войдите" to "Open the app and sign in",
    "Откройте приложение, чтобы загрузить данные" to "Open the app to load data",
    "Ближайших выплат нет" to "No upcoming payouts",
    "нет данных" to "no data",
    "В какой портфель добавить сделку?" to "Which portfolio should the trade go to?",
    "Сначала добавьте портфель" to "Add a portfolio first",
)
