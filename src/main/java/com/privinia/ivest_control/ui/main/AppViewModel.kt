/*
 * Decides on startup whether the user goes straight in or sees the login screen, and exposes that
 * as a session state flow. It points the repository at the configured server, then tries to
 * restore the last saved email's session, retrying quick transient failures. Every error is turned
 * into a login state carrying a message. Later calls for login, sign-out and account deletion
 * replace the state. Theme, animation and language settings are mirrored from the settings store
 * and written back through it.
 */
package com.privinia.ivest_control.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.repo.AuthRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.data.settings.ThemeMode
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.I18n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Сколько раз повторять восстановление сессии.
private const val RESTORE_RETRIES = 2

// Пауза между попытками.
private const val RESTORE_RETRY_DELAY_MS = 1_500L

// Повторять, только если неудачная попытка заняла меньше этого времени.
private const val RESTORE_RETRY_IF_FASTER_MS = 5_000L

class AppViewModel(
    private val repo: AuthRepository,
    private val settings: SettingsStore,
    private val allowCleartext: Boolean,
    private val serverChoice: Boolean = true,
) : ViewModel() {

    /**
     * Starts as Checking until start() finishes, so the UI can wait for the restore attempt.
     */
    private val _session = MutableStateFlow<SessionState>(SessionState.Checking)
    val session: StateFlow<SessionState> = _session.asStateFlow()

    /**
     * Eagerly started, so each value is available at once; SYSTEM, true and "" are shown until the
     * store emits.
     */
    val theme = settings.settings.map { it.theme }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)
    val animations = settings.settings.map { it.animations }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val language = settings.settings.map { it.language }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Монотонный счётчик состояний: каждое новое состояние сессии получает свой номер.
     */
    private var epoch = 0

    /**
     * Launched once per view model, so the restore runs a single time, not on each recomposition.
     */
    init {
        viewModelScope.launch { start() }
    }

    private suspend fun start() {
        val cfg = settings.current()
        // The server must be chosen before any restore call, or the restore would hit the wrong
        // host.
        repo.useServer(cfg.startUrl(allowCleartext, serverChoice))

        val lastEmail = cfg.lastEmail
        if (lastEmail.isEmpty()) {
            // Нет сохранённого email — сразу экран входа.
            _session.value = SessionState.NeedLogin(epoch = ++epoch)
            return
        }
        // Every branch below pre-increments epoch, so each new state gets a number higher than the
        // previous one.
        _session.value = try {
            val user = restoreWithRetry(lastEmail)
            if (user != null) {
                SessionState.Ready(user, ++epoch)
            } else {
                SessionState.NeedLogin(lastEmail, epoch = ++epoch)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling viewModelScope is not turned into a login error state.
            throw e
        } catch (e: ApiError) {
            // An explicit session expiry and a plain 401 both lead to the same relogin message.
            if (e.isSessionExpired() || e.status == 401) {
                SessionState.NeedLogin(
                    lastEmail,
                    "Сеанс закончился — войдите заново.",
                    epoch = ++epoch,
                )
            } else {
                // Other API errors keep the saved email and show the server's detail text.
                SessionState.NeedLogin(lastEmail, e.detail, epoch = ++epoch)
            }
        } catch (e: Exception) {
            // Any other failure, including one from repo.restore that is not an ApiError, gives a
            // generic server-error message.
            SessionState.NeedLogin(
                lastEmail,
                "На сервере произошла ошибка. Попробуйте ещё раз позже",
                epoch = ++epoch,
            )
        }
    }

    /**
     * Восстановление входа с повтором: при временной ошибке, пришедшей быстрее 5 с,
     * делается до двух повторов с паузой 1,5 с.
     */
    private suspend fun restoreWithRetry(email: String): UserDto? {
        // With 2 retries there are at most 3 restore calls: for example, a transient error after
        // 800 ms waits 1.5 s and tries again.
        var retriesLeft = RESTORE_RETRIES
        while (true) {
            val t0 = System.nanoTime()
            try {
                return repo.restore(email)
            } catch (e: ApiError) {
                // CancellationException сюда не попадает — её ловит внешний catch.
                val fastFail = (System.nanoTime() - t0) / 1_000_000 < RESTORE_RETRY_IF_FASTER_MS
                // A transient error that took 6 s is not fast, so it is thrown at once without a
                // retry.
                if (e.isTransient && fastFail && retriesLeft > 0) {
                    retriesLeft--
                    delay(RESTORE_RETRY_DELAY_MS)
                    continue
                }
                // Non-transient errors, and errors after the retries are used up, reach start()'s
                // catch blocks.
                throw e
            }
        }
    }

    /**
     * Called after a manual login; this moves straight to Ready with a new epoch.
     */
    fun onLoggedIn(user: UserDto) {
        _session.value = SessionState.Ready(user, ++epoch)
    }

    fun onSignedOut(reason: SignOut) {
        // Sign-out is ignored unless a session is active, so a Checking or login state is never
        // overwritten.
        if (_session.value !is SessionState.Ready) return
        // The email is read asynchronously, so the state changes only after the settings read
        // finishes.
        viewModelScope.launch {
            val email = settings.current().lastEmail
            _session.value = SessionState.NeedLogin(
                email,
                if (reason == SignOut.SESSION_EXPIRED) "Сеанс закончился — войдите заново." else "",
                epoch = ++epoch,
            )
        }
    }

    /** Аккаунт удалён — экран входа с нейтральным сообщением в тоне Tone.UP. */
    fun onAccountDeleted() {
        // The email is empty, so the login form has no address prefilled for the deleted account.
        _session.value = SessionState.NeedLogin(
            "",
            "Аккаунт и все его данные удалены с сервера.",
            Tone.UP,
            ++epoch,
        )
    }

    fun setTheme(mode: ThemeMode) {
        viewModelScope.launch { settings.update { it.copy(theme = mode) } }
    }

    fun setAnimations(on: Boolean) {
        viewModelScope.launch { settings.update { it.copy(animations = on) } }
    }

    /** Язык применяем сразу — к I18n и к настройке. */
    fun setLanguage(choice: String) {
        // I18n is switched synchronously, so the text changes before the settings write completes.
        I18n.lang = I18n.resolve(choice)
        viewModelScope.launch { settings.update { it.copy(language = choice) } }
    }
}
