/*
 * Maps the Russian labels of the main screen, its portfolio menu and its amount display to
 * English.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * Все портфели and Все портфели… differ only by the trailing ellipsis and are separate entries.
 * The exchange-rate entry keeps {0} before the ruble sign and {1} after per.
 */
val MAIN_TEXTS: Map<String, String> = mapOf(
    "Все счета" to "All accounts",
    "Портфель" to "Portfolio",
    "Календарь" to "Calendar",
    "Настройки" to "Settings",
    "Все портфели" to "All portfolios",
    "Все портфели…" to "All portfolios…",
    "Добавить портфель" to "Add portfolio",
    "Показать суммы" to "Show amounts",
    "Скрыть суммы" to "Hide amounts",
    "Выйти из аккаунта" to "Sign out",
    "Показать в другой валюте" to "Show in another currency",
    "по курсу {0} ₽ за 1 {1}" to "at {0} ₽ per {1}",
    "Выйти из аккаунта на этом устройстве?" to "Sign out on this device?",
    "Нет данных с сервера — {0}" to "No data from the server — {0}",
    "Позиции не загружены" to "Positions not loaded",
    "За день" to "Today",
    "За все время" to "All time",
)
