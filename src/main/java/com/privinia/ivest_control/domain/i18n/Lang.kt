package com.privinia.ivest_control.domain.i18n

/**
 * Локализация приложения.
 * Ключ каталогов переводов = исходный русский текст (UI на русском + английские переводы).
 * Резолв выбора пользователя (System / ru / en) → [Lang] живёт в [I18n.resolve].
 */
enum class Lang(val code: String) { RU("ru"), EN("en") }
