/*
 * Maps Russian labels for shared buttons and actions to their English equivalents, keyed by the
 * exact Russian text.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * Keys must match the Russian source text exactly; with mapOf, a duplicated key keeps only its
 * last value.
 */
val COMMON_TEXTS: Map<String, String> = mapOf(
    "Отмена" to "Cancel",
    "Да" to "Yes",
    "Нет" to "No",
    "Назад" to "Back",
    "Обновить" to "Refresh",
    "Закрыть" to "Close",
    "Удалить" to "Delete",
    "Показать" to "Show",
    "Скрыть" to "Hide",
    "Выше" to "Move up",
    "Ниже" to "Move down",
)
