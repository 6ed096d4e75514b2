package com.privinia.ivest_control.data.repo

/** Источник для [Logos.imageLoader]: baseUrl для allowlist и токен для Bearer-заголовка. */
interface LogoSource {
    val serverUrl: String

    /** Текущий Bearer-токен. `null` или `""` — без авторизации. */
    fun logoAccess(): String?
}
