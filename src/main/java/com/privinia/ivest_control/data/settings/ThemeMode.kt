/*
 * Theme options with storage keys; fromKey maps null or unknown keys to SYSTEM.
 */
package com.privinia.ivest_control.data.settings

enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    DARK("dark"),
    LIGHT("light");

    companion object {
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
