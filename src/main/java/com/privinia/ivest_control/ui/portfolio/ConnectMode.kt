/*
 * Portfolio connection modes; title runs each Russian label through tr on every read.
 */
package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.i18n.tr

enum class ConnectMode(private val ru: String) {
    TOKEN("По токену"),
    MANUAL("Вручную, без токена"),
    ;

    val title get() = tr(ru)
}
