/*
 * Selectable periods, each with a saved key and a title localized through tr.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.domain.i18n.tr

enum class Period(val key: String, private val ru: String) {
    ALL("all", "За все время"),
    DAY("day", "За день");

    val title: String get() = tr(ru)
}
