/*
 * Drives the login, registration and password-recovery screen by keeping one LoginUiState in a
 * MutableStateFlow that the UI observes. Field handlers clip input and store it, while login,
 * register, forgotPassword and resendVerification validate locally and then go through call, which
 * sets busy, runs the AuthRepository request in viewModelScope and turns failures into a message.
 * The server block switches the environment or saves a custom URL into SettingsStore, points the
 * repository at it, and then reads serverUrl back from the repository. busy is the shared guard:
 * call never starts a second request while it is set, and setEnv refuses too.
 */
package com.privinia.ivest_control.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.api.ServerUrl
import com.privinia.ivest_control.data.repo.AuthRepository
import com.privinia.ivest_control.data.settings.ServerEnv
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.validation.InputError
import com.privinia.ivest_control.domain.validation.checkPasswordInput
import com.privinia.ivest_control.domain.validation.cleanEmail
import com.privinia.ivest_control.domain.validation.cleanPastedLogin
import com.privinia.ivest_control.domain.validation.cleanPersonName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Fallback rule text shown until loadRules receives non-blank rules from the server; LoginUiState
 * wraps it in its default rules string.
 */
const val DEFAULT_RULES =
    "не короче 10 символов; строчная и заглавная буква и цифра; без простых последовательностей (1234, abcd) и 4 одинаковых символов подряд"

/** Окно входа и регистрации. */
class LoginViewModel(
    private val repo: AuthRepository,
    private val settings: SettingsStore,
    private val allowCleartext: Boolean,
    initialEmail: String = "",
    initialMessage: String = "",
    initialTone: Tone = Tone.DOWN,
    /** false — выбор сервера на экране недоступен. */
    private val serverChoice: Boolean = true,
) : ViewModel() {

    /**
     * serverEnv keeps its default until the init block reads settings, while serverUrl is taken
     * from the repository at once.
     */
    private val _state = MutableStateFlow(
        LoginUiState(
            loginEmail = initialEmail,
            message = initialMessage,
            messageTone = initialTone,
            serverChoice = serverChoice,
            serverUrl = repo.serverUrl,
        ),
    )
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /** Подтягивает сохранённое окружение и текущий адрес сервера. */
    init {
        // Settings are read asynchronously, so just after construction the state still shows
        // ServerEnv.DEFAULT; serverUrl is read again alongside it.
        viewModelScope.launch {
            val config = settings.current()
            _state.update { it.copy(serverEnv = config.serverEnv, serverUrl = repo.serverUrl) }
        }
    }

    /**
     * Each handler only truncates to its companion limit, so a long paste keeps its first 254
     * characters in an email field; no validation happens here.
     */
    fun onLoginEmail(v: String) = _state.update { it.copy(loginEmail = v.take(EMAIL_FIELD_MAX)) }
    fun onLoginPassword(v: String) = _state.update { it.copy(loginPassword = v.take(PASSWORD_FIELD_MAX)) }
    fun onRegName(v: String) = _state.update { it.copy(regName = v.take(NAME_FIELD_MAX)) }
    fun onRegEmail(v: String) = _state.update { it.copy(regEmail = v.take(EMAIL_FIELD_MAX)) }
    fun onRegPassword(v: String) = _state.update { it.copy(regPassword = v.take(PASSWORD_FIELD_MAX)) }
    fun onRegPassword2(v: String) = _state.update { it.copy(regPassword2 = v.take(PASSWORD_FIELD_MAX)) }
    fun onForgotEmail(v: String) = _state.update { it.copy(forgotEmail = v.take(EMAIL_FIELD_MAX)) }

    fun showPage(page: LoginPage) {
        _state.update { s ->
            val email = currentEmail(s).trim()
            // Переход между вкладками переносит email, пустое поле не затирает.
            var next = s.copy(page = page, message = "")
            if (email.isNotEmpty()) next = next.copy(loginEmail = email, forgotEmail = email)
            if (page == LoginPage.REGISTER) {
                next = next.copy(regName = "", regEmail = "", regPassword = "", regPassword2 = "")
            }
            next
        }
        // Launched outside the update lambda, because update may run that lambda more than once;
        // the rules are fetched again on every visit to the register page.
        if (page == LoginPage.REGISTER) loadRules()
    }

    /**
     * Picks the email field of the page currently shown, before the switch.
     */
    private fun currentEmail(s: LoginUiState) = when (s.page) {
        LoginPage.LOGIN -> s.loginEmail
        LoginPage.REGISTER -> s.regEmail
        LoginPage.FORGOT -> s.forgotEmail
    }

    /**
     * Leaves busy untouched, so inside a call block busy is still cleared by call afterwards.
     */
    private fun show(text: String, tone: Tone = Tone.DOWN) =
        _state.update { it.copy(message = text, messageTone = tone) }

    /** Правила пароля берутся с сервера, а не дублируются в коде. */
    private fun loadRules() {
        viewModelScope.launch {
            val rules = try {
                repo.passwordRules()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // Blank or missing rules keep the previous text instead of showing an empty rule line.
            if (!rules.isNullOrBlank()) {
                _state.update { it.copy(rules = "Пароль: $rules.") }
            }
        }
    }

    /** Единая обёртка: блокировка кнопки, сообщение сервера текстом, общий текст при прочей ошибке. */
    private fun call(busyText: String, block: suspend () -> Unit) {
        // A repeated tap during a request is ignored; busy is set synchronously before the launch,
        // so the next check already sees it.
        if (_state.value.busy) return
        _state.update { it.copy(message = busyText, messageTone = Tone.MUTED, busy = true) }
        viewModelScope.launch {
            try {
                block()
                // Only busy is cleared on success, so the message is whatever the block left;
                // login's block calls no show, so its busy text remains.
                _state.update { it.copy(busy = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    it.copy(
                        message = e.detail,
                        messageTone = Tone.DOWN,
                        busy = false,
                        showResend = e.code == "email_not_verified",
                    )
                }
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        message = "На сервере произошла ошибка. Попробуйте ещё раз позже",
                        messageTone = Tone.DOWN,
                        busy = false,
                    )
                }
            }
        }
    }

    /**
     * All input checks run before call, so input errors appear at once and never set busy.
     */
    fun login() {
        val s = _state.value
        if (s.busy) return
        // cleanPastedLogin is applied before the checks, but the blank test uses the raw email
        // while the password is tested after cleaning.
        val pass = cleanPastedLogin(s.loginPassword)
        if (s.loginEmail.isBlank() || pass.isEmpty()) {
            show("Введите email и пароль")
            return
        }
        val email = try {
            // cleanEmail runs first and checkPasswordInput only if it passes, so an email error is
            // shown before a password error; both report problems by throwing InputError, whose
            // message is shown as is.
            cleanEmail(cleanPastedLogin(s.loginEmail)).also { checkPasswordInput(pass) }
        } catch (e: InputError) {
            show(e.message.orEmpty())
            return
        }
        // Hides the resend offer before each attempt, so only the result of this attempt can show
        // it again.
        _state.update { it.copy(showResend = false) }
        call("Вхожу…") {
            val dto = repo.login(email, pass)
            settings.update { it.copy(lastEmail = dto.email.ifBlank { email }.trim().lowercase()) }
            // loggedIn becomes non-null only here, and the password is cleared from state in the
            // same update.
            _state.update { it.copy(loggedIn = dto, loginPassword = "") }
        }
    }

    fun resendVerification() {
        // The email is only trimmed here, not passed through cleanEmail; call's own busy check
        // handles repeated taps.
        val email = _state.value.loginEmail.trim()
        call("Отправляю письмо…") {
            val text = repo.resendVerification(email)
            // An empty server reply falls back to a fixed confirmation text.
            show(text.ifEmpty { "Письмо отправлено" }, Tone.UP)
        }
    }

    /**
     * Checks run in order: both fields filled, passwords equal, then cleaning; the first failure
     * is shown and nothing is sent.
     */
    fun register() {
        val s = _state.value
        if (s.busy) return
        if (s.regEmail.isBlank() || s.regPassword.isEmpty()) {
            show("Введите email и пароль")
            return
        }
        if (s.regPassword != s.regPassword2) {
            show("Пароли не совпадают")
            return
        }
        // Triple arguments are evaluated left to right, so an email error is shown before a
        // password or name error.
        val (email, pass, name) = try {
            Triple(
                cleanEmail(s.regEmail),
                s.regPassword.also { checkPasswordInput(it) },
                cleanPersonName(s.regName),
            )
        } catch (e: InputError) {
            show(e.message.orEmpty())
            return
        }
        call("Регистрирую…") {
            val serverMessage = repo.register(email, pass, name)
            // The cleaned email moves to the login field and both passwords are cleared before the
            // page switch.
            _state.update { it.copy(loginEmail = email, regPassword = "", regPassword2 = "") }
            // showPage resets the message and copies loginEmail into the forgot field, so the show
            // below must come after it.
            showPage(LoginPage.LOGIN)
            show(
                if (serverMessage.isNotEmpty()) {
                    // Server text goes through tr; otherwise a built-in text is passed through tr
                    // with a second tr result as its argument.
                    tr(serverMessage)
                } else {
                    tr("{0}. Откройте ссылку из письма, затем войдите.", tr("Проверьте почту"))
                },
                Tone.UP,
            )
        }
    }

    fun forgotPassword() {
        if (_state.value.busy) return
        // There is no blank check here; an empty field is left to cleanEmail to accept or reject.
        val email = try {
            cleanEmail(_state.value.forgotEmail)
        } catch (e: InputError) {
            show(e.message.orEmpty())
            return
        }
        call("Отправляю ссылку…") {
            val text = repo.forgotPassword(email)
            show(text.ifEmpty { "Письмо отправлено" }, Tone.UP)
        }
    }

    // --- Адрес сервера ----------------------------------------------------------------------

    fun toggleServerBlock() = _state.update { it.copy(serverExpanded = !it.serverExpanded) }

    /** Переключает окружение, запоминает его в настройках и сбрасывает текст сообщения. */
    fun setEnv(env: ServerEnv) {
        // Ignored while a request runs or when server choice is off; busy is not set for this
        // switch.
        if (_state.value.busy || !serverChoice) return
        viewModelScope.launch {
            // The repository moves to the new environment's start URL, built from current settings
            // with only serverEnv replaced, before the choice is saved.
            repo.useServer(settings.current().copy(serverEnv = env).startUrl(allowCleartext))
            settings.update { it.copy(serverEnv = env) }
            // serverUrl is read back from the repository, so the state shows the address it now
            // uses.
            _state.update { it.copy(message = "", serverEnv = env, serverUrl = repo.serverUrl) }
        }
    }

    fun openUrlDialog() {
        if (!serverChoice) return
        // The dialog captures the environment at opening, and that environment decides which
        // setting saveUrlDialog writes.
        _state.update { it.copy(urlDialog = UrlDialog(it.serverEnv, it.serverUrl)) }
    }

    /**
     * With no dialog open this changes nothing, because urlDialog stays null.
     */
    fun onUrlDialogText(v: String) = _state.update {
        it.copy(urlDialog = it.urlDialog?.copy(text = v.take(URL_FIELD_MAX)))
    }

    fun closeUrlDialog() = _state.update { it.copy(urlDialog = null) }

    fun saveUrlDialog() {
        if (!serverChoice) return
        val dialog = _state.value.urlDialog ?: return
        // Адрес без схемы получает https://; пустое поле означает адрес окружения по умолчанию.
        val value = dialog.text.trim().trimEnd('/').let {
            when {
                it.isEmpty() -> it
                it.startsWith("http://") || it.startsWith("https://") -> it
                else -> "https://$it"
            }
        }
        val normalized = try {
            // An empty field is checked as the environment's defaultUrl; if normalize throws
            // IllegalArgumentException, the dialog closes with BAD_URL shown and nothing is saved.
            ServerUrl.normalize(value.ifEmpty { dialog.env.defaultUrl }, allowCleartext)
        } catch (_: IllegalArgumentException) {
            _state.update {
                it.copy(message = BAD_URL, messageTone = Tone.DOWN, urlDialog = null)
            }
            return
        }
        viewModelScope.launch {
            // Пустое поле сохраняется пустым, чтобы в настройках остался адрес по умолчанию.
            val saved = if (value.isEmpty()) "" else normalized
            settings.update {
                // Only the setting of the dialog's environment is written.
                if (dialog.env == ServerEnv.DEV) it.copy(serverUrlDev = saved)
                else it.copy(serverUrlProd = saved)
            }
            // The live repository switches only when the edited environment is the current one;
            // otherwise the address is just stored.
            if (dialog.env == _state.value.serverEnv) repo.useServer(normalized)
            // Because serverUrl comes from the repository, editing the inactive environment leaves
            // the shown address unchanged.
            _state.update { it.copy(message = "", serverUrl = repo.serverUrl, urlDialog = null) }
        }
    }

    /**
     * Length limits for the input handlers, and the message shown when a dialog address fails
     * normalization.
     */
    companion object {
        const val EMAIL_FIELD_MAX = 254
        const val NAME_FIELD_MAX = 100
        const val PASSWORD_FIELD_MAX = 128
        const val URL_FIELD_MAX = 200
        const val BAD_URL =
            "Адрес сервера не подходит: нужен адрес вида https://server.example"
    }
}
