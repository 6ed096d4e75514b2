/*
 * Holds the whole login screen as one immutable snapshot that changes only by copying: the fields
 * of the login, register and forgot pages, the status message and its tone, the busy flag, the
 * server selection with its URL dialog, and the user once login succeeds.
 */
package com.privinia.ivest_control.ui.login

import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.settings.ServerEnv
import com.privinia.ivest_control.domain.format.Tone

/**
 * rules shows the built-in password text until the server supplies its own, and loggedIn stays
 * null until a login request succeeds.
 */
data class LoginUiState(
    val page: LoginPage = LoginPage.LOGIN,
    val loginEmail: String = "",
    val loginPassword: String = "",
    val regName: String = "",
    val regEmail: String = "",
    val regPassword: String = "",
    val regPassword2: String = "",
    val forgotEmail: String = "",
    val message: String = "",
    val messageTone: Tone = Tone.DOWN,
    val busy: Boolean = false,
    val showResend: Boolean = false,
    val rules: String = "Пароль: $DEFAULT_RULES.",

    val serverEnv: ServerEnv = ServerEnv.DEFAULT,
    val serverChoice: Boolean = true,
    val serverUrl: String = "",
    val serverExpanded: Boolean = false,

    val urlDialog: UrlDialog? = null,

    val loggedIn: UserDto? = null,
) {
    // Only page, busy and message are printed; credentials stay out of logs.
    override fun toString(): String =
        "LoginUiState(page=$page, busy=$busy, message=$message)"
}
