package com.privinia.ivest_control.data.settings

/** Выбираемое окружение. Пустой дефолтный URL — адрес задаётся в настройках. */
enum class ServerEnv(val key: String, val title: String, val defaultUrl: String) {
    /**
     * DEV has no built-in address, so without a custom URL startUrl falls through to prod.
     */
    DEV("dev", "Dev", ""),
    PROD("prod", "Prod", "https://app-backend.example");

    companion object {
        val DEFAULT = PROD
        /**
         * A null or unknown stored key gives PROD.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
