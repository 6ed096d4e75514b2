package com.privinia.ivest_control.ui.profile

import com.privinia.ivest_control.domain.format.Tone

/**
 * Состояние диалога удаления аккаунта.
 */
data class DeleteAccountUiState(
    val password: String = "",
    val busy: Boolean = false,
    val message: String = "",
    val messageTone: Tone = Tone.DOWN,
    /** true после удаления аккаунта. */
    val deleted: Boolean = false,
) {
    /**
     * Deletion requires a non-empty password and busy false; any non-empty password passes, since
     * length is not checked here.
     */
    val canDelete: Boolean get() = password.isNotEmpty() && !busy

    // Пароль в строковое представление не попадает.
    override fun toString(): String =
        "DeleteAccountUiState(busy=$busy, message=$message, deleted=$deleted)"
}
