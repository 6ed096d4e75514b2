/*
 * Gives the English wording for Russian interface texts about report export, profile, theme,
 * animations, language, account deletion and broker tokens, keyed by the exact Russian text.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * The ellipsis in Готовлю отчёт… and Удалить аккаунт… is the single … character, and the English
 * values keep it. A key typed with three separate dots would not match.
 */
val SETTINGS_TEXTS: Map<String, String> = mapOf(
    "Отчёт по портфелям" to "Portfolio report",
    "Файл Excel или Word: сводка, позиции каждого портфеля, вклады, аналитика и прогноз выплат на 12 месяцев" to "Excel or Word file: summary, positions of each portfolio, deposits, analytics and a 12-month payment forecast",
    "Выгрузить" to "Export",
    "Отправить отчёт" to "Send report",
    "Отправить" to "Send",
    "Не удалось отправить отчёт" to "Could not send the report",
    "Готовлю отчёт…" to "Preparing the report…",
    "Отчёт сохранён" to "Report saved",
    "Не удалось сохранить отчёт" to "Could not save the report",
    "Профиль" to "Profile",
    "Тёмная тема" to "Dark theme",
    "Анимации" to "Animations",
    "Язык" to "Language",
    "Как в телефоне" to "System default",
    "Удалить аккаунт…" to "Delete account…",
    "Токены брокеров" to "Broker tokens",
    "Токен хранится на сервере в зашифрованном виде, приложению он не отдаётся." to "The token is stored encrypted on the server; the app never receives it.",
    "Забыть" to "Forget",
)
