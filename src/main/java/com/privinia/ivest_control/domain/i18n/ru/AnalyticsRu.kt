/*
 * Holds the Russian text of the analytics screen as compile-time constants. Callers read them
 * straight from the object with no setup. None of these strings has a placeholder, so each is
 * shown as is.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Строки экрана «Аналитика».
 */
object AnalyticsRu {
    const val ANALITIKA: String = "Аналитика"

    /**
     * Describes a toggle: the first tap excludes a position and a second tap brings it back.
     */
    const val NAZHMITE_STROKU: String =
        "Нажмите на позицию, чтобы не учитывать её. Нажмите ещё раз, чтобы вернуть."

    const val NAZHMITE_AKTIV: String = "Нажмите на актив, чтобы увидеть его позиции."

    const val VSE_PORTFELI: String = "Все портфели"

    const val PO_BUMAGAM: String = "Все позиции"

    const val PO_KLASSAM: String = "Активы"

    const val NET_DANNYH: String = "Нет данных по этому портфелю"

    const val NAZHMITE_ESCHE_RAZ: String = "Нажмите на актив ещё раз, чтобы вернуться ко всем активам."

    const val NET_POZICIY: String = "Позиций нет"

    const val ZAGRUZHAYU: String = "Загружаю…"

    const val OSTALNOE: String = "Остальное"

    const val VSEGO: String = "Всего"
}
