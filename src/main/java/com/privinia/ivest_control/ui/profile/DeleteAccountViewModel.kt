/*
 * Runs the account-deletion screen: UI state lives in one StateFlow that password edits and
 * delete() update. delete() validates the password locally, marks the state busy, then calls the
 * repository in viewModelScope. On success the whole state is replaced by a deleted state; on
 * failure busy is cleared and an error message with Tone.DOWN is shown. The companion holds the
 * screen's fixed Russian texts.
 */
package com.privinia.ivest_control.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.repo.AccountRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.validation.InputError
import com.privinia.ivest_control.domain.validation.checkPasswordInput
import com.privinia.ivest_control.ui.login.LoginViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeleteAccountViewModel(
    private val repo: AccountRepository,
    private val settings: SettingsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(DeleteAccountUiState())
    val state: StateFlow<DeleteAccountUiState> = _state.asStateFlow()

    /**
     * Input is cut to LoginViewModel.PASSWORD_FIELD_MAX characters, and any edit clears the
     * current message.
     */
    fun onPassword(v: String) =
        _state.update { it.copy(password = v.take(LoginViewModel.PASSWORD_FIELD_MAX), message = "") }

    fun delete() {
        // The state is read once here, so the password sent to the server is the one validated
        // below, even if it is edited while the request runs.
        val s = _state.value
        if (!s.canDelete) return
        try {
            checkPasswordInput(s.password)
        } catch (e: InputError) {
            _state.update { it.copy(message = e.message.orEmpty(), messageTone = Tone.DOWN) }
            return
        }
        // Busy is set before launching, so the state shows busy for the whole request.
        _state.update {
            it.copy(busy = true, message = "Удаляю аккаунт…", messageTone = Tone.MUTED)
        }
        viewModelScope.launch {
            try {
                repo.deleteAccount(s.password)
                // The saved e-mail is cleared only after the server delete succeeds (the client has
                // already dropped the tokens). If deleteAccount throws, the session stays.
                settings.update { it.copy(lastEmail = "") }   // раззалогиниваемся локально
                // A fresh state replaces the old one, dropping the entered password and any
                // message.
                _state.value = DeleteAccountUiState(deleted = true)
            } catch (e: CancellationException) {
                throw e
            } catch (api: ApiError) {
                _state.update { it.copy(busy = false, message = api.detail, messageTone = Tone.DOWN) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(busy = false,
                        message = "На сервере произошла ошибка. Попробуйте ещё раз позже",
                        messageTone = Tone.DOWN)
                }
            }
        }
    }

    companion object {
        const val WARNING = "Это действие нельзя отменить."

        const val DETAILS_REST =
            "• Все ваши портфели и сохранённые токены брокеров будут стёрты с сервера.\n" +
            "• Вы выйдете из аккаунта на всех устройствах.\n" +
            "• Восстановить данные будет невозможно. Если захотите вернуться — придётся " +
            "зарегистрироваться заново и добавить портфели снова.\n" +
            "• Ваши счета у брокеров не затрагиваются. Токены, которые вы давали приложению, " +
            "при желании отзовите в личном кабинете брокера."

        // Детали, под них вставлен email: «Аккаунт {email} будет удалён с сервера Invest.»
        fun details(email: String): String =
            tr("• Аккаунт {0} будет удалён с сервера Invest.\n", email.ifEmpty { "—" }) +
                tr(DETAILS_REST)

        const val DONE = "Аккаунт и все его данные удалены с сервера."
    }
}
