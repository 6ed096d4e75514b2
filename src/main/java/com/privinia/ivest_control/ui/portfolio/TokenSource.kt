package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.i18n.tr

// откуда берём токен: руками или из файла
enum class TokenSource(private val ru: String) {
    INPUT("Ввести токен"),
    FILE("Файл с токеном");

    /**
     * title calls tr on every read rather than caching the text.
     */
    val title get() = tr(ru)
}
