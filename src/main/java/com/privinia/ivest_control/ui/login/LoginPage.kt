/*
 * Lists the three login screen pages, each with a title from tr.
 */
package com.privinia.ivest_control.ui.login

import com.privinia.ivest_control.domain.i18n.tr

enum class LoginPage(private val ru: String) {
    LOGIN("Вход"),
    REGISTER("Регистрация"),
    FORGOT("Восстановление пароля");

    /**
     * Computed through tr on every read rather than stored.
     */
    val title: String get() = tr(ru)
}
