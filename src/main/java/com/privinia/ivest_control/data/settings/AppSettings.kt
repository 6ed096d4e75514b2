package com.privinia.ivest_control.data.settings

import com.privinia.ivest_control.data.api.ServerUrl

/**
 * Настройки приложения, включая отдельные URL для Dev и для Prod.
 * Пустое значение URL = берётся дефолт окружения (см. [ServerEnv.defaultUrl]).
 */
data class AppSettings(
    val serverEnv: ServerEnv = ServerEnv.DEFAULT,
    val serverUrlDev: String = "",
    val serverUrlProd: String = "",
    /** Последний email, под которым вошли (префилл поля на экране входа). */
    val lastEmail: String = "",
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val hideMoney: Boolean = false,
    /** Сохранённый порядок/состояние сортировки колонок позиций. */
    val positionsSort: String = "",
    /** Цвета портфелей: имя → ключ палитры. */
    val portfolioColors: Map<String, String> = emptyMap(),
    /** Настройки фильтров календаря. */
    val calendarFilters: String = "",
    /** Язык интерфейса: пусто = по системе, либо код (напр. "ru", "en"). */
    val language: String = "",
    /** Валюта отображения итогов: код, по умолчанию RUB. */
    val displayCurrency: String = "RUB",
    /** Множества отметок «оплачено»/«отмена». */
    val paidMarks: Set<String> = emptySet(),
    val canceledMarks: Set<String> = emptySet(),
    /** Анимации интерфейса, по умолчанию вкл. */
    val animations: Boolean = true,
    /** Сохранённый порядок/состояние сортировки вкладки «Вклады». */
    val depositSort: String = "",
) {
    /** Кастомный URL для окружения (пустой — дефолт). */
    fun customUrl(env: ServerEnv): String =
        if (env == ServerEnv.DEV) serverUrlDev else serverUrlProd

    /** Итоговый URL: кастомный, либо дефолт окружения. */
    fun serverUrl(env: ServerEnv = serverEnv): String =
        customUrl(env).ifEmpty { env.defaultUrl }

    /**
     * Стартовый URL: [serverChoice]=true —
     * первый валидный из [запомненный custom] → [дефолт выбранного окружения]
     * → prod (последний фолбэк).
     * [serverChoice]=false — жёстко prod.
     */
    fun startUrl(allowCleartext: Boolean, serverChoice: Boolean = true): String {
        // Without server choice, both the saved URL and the selected environment are ignored.
        if (!serverChoice) return ServerEnv.PROD.defaultUrl
        val candidates = listOf(
            serverUrl(),            // кастомный (пусто → дефолт выбранного окружения)
            serverEnv.defaultUrl,   // дефолт выбранного окружения
            ServerEnv.PROD.defaultUrl, // последний фолбэк - prod
        )
        // Returns the first candidate that normalize accepts, as the raw string rather than the
        // normalized result. A custom URL it rejects, for example plain http when allowCleartext
        // is false, falls back to the environment default. With DEV and no custom URL, the first
        // two candidates are both empty, so prod is used. If no candidate passes, first throws
        // NoSuchElementException.
        return candidates.first { runCatching { ServerUrl.normalize(it, allowCleartext) }.isSuccess }
    }
}
