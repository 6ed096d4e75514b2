package com.privinia.ivest_control.domain.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Глобальное состояние языка. Чтения внутри Composable — реактивны (mutableStateOf). */
object I18n {

    /** Выбор пользователя: "" = следовать системе, иначе код языка. */
    const val SYSTEM = ""

    /**
     * Defaults to RU until assigned. tr reads it through isEn, so Composables that call tr
     * recompose when it changes.
     */
    var lang: Lang by mutableStateOf(Lang.RU)

    val isEn: Boolean get() = lang == Lang.EN

    /** Явный код ru/en → этот язык; иначе (в т.ч. "") → язык устройства. */
    fun resolve(choice: String, system: Locale = Locale.getDefault()): Lang =
        when (choice) {
            // Only exact "ru" or "en" match. Any other choice, SYSTEM included, follows the
            // device: a Russian device gives RU, anything else gives EN.
            Lang.RU.code -> Lang.RU
            Lang.EN.code -> Lang.EN
            else -> if (system.language == Lang.RU.code) Lang.RU else Lang.EN
        }
}

/**
 * Перевод строки. В русской локали — возвращает [ru] как есть;
 * в английской — ищет в [EN_TEXTS], фолбэк на [ru]. Никогда не падает.
 */
fun tr(ru: String): String =
    if (I18n.isEn) EN_TEXTS[ru] ?: ru else ru

/** Перевод + подстановка {0},{1}… в порядке [args] (для строк с переменными частями). */
fun tr(ru: String, vararg args: Any?): String =
    args.foldIndexed(tr(ru)) { i, acc, arg -> acc.replace("{$i}", arg.toString()) }
