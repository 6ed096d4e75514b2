package com.privinia.ivest_control.ui.components

/**
 * Счётчик показывает анимацию только в первый раз после старта приложения —
 * по ключу. Вне composition, чтобы переживать навигацию.
 */
internal object CountUpOnce {
    /**
     * Keys are only ever added, so each key animates at most once per process.
     */
    val done = mutableSetOf<String>()
}
