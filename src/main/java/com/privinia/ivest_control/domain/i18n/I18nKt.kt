@file:JvmName("I18nKt")

package com.privinia.ivest_control.domain.i18n

/**
 * Перевод строки. В русской локали — возвращает [ru] как есть;
 * в английской — ищет в [EN_TEXTS], фолбэк на [ru]. Никогда не падает.
 */
fun tr(ru: String): String =
    if (I18n.isEn) EN_TEXTS[ru] ?: ru else ru

/** Перевод + подстановка {0},{1}… в порядке [args] (для строк с переменными частями). */
fun tr(ru: String, vararg args: Any?): String =
    args.foldIndexed(tr(ru)) { i, acc, arg -> acc.replace("{$i}", arg.toString()) }
