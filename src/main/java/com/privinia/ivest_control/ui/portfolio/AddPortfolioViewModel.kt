/*
 * Holds the state of the add-portfolio screen and turns user input into one portfolio-creation
 * request. Every handler writes a new copy of the single state flow, and most of them return early
 * while a request is running. Token text lives in the state, but the bytes of a picked token file
 * are kept apart in a private field and zeroed whenever they stop being needed. submit() validates
 * the snapshot, sets busy, then calls the repository in viewModelScope and records either the
 * created portfolio or an error message.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.BrokerDto
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.domain.catalog.Brand
import com.privinia.ivest_control.domain.catalog.PortfolioKind
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.validation.InputError
import com.privinia.ivest_control.domain.validation.NAME_MAX
import com.privinia.ivest_control.domain.validation.checkTokenFileName
import com.privinia.ivest_control.domain.validation.cleanPortfolioName
import com.privinia.ivest_control.domain.validation.cleanToken
import com.privinia.ivest_control.domain.validation.tokenFromFileBytes

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The broker list only seeds the initial state and is not kept anywhere else.
 */
class AddPortfolioViewModel(
    private val repo: MarketRepository,
    brokers: List<BrokerDto>,
) : ViewModel() {

    /**
     * Each handler changes the state through update, which applies its lambda to the current value
     * atomically.
     */
    private val _state = MutableStateFlow(AddPortfolioUiState(brokers = brokers))
    val state: StateFlow<AddPortfolioUiState> = _state.asStateFlow()

    /** Байты выбранного файла с токеном; затираются, как только больше не нужны. */
    private var fileBytes: ByteArray? = null

    /**
     * Clearing the name sets autoName back to true, so the next brand choice can fill the name in
     * again.
     */
    fun onName(v: String) = _state.update {
        // Ручное имя отключает авто-подстановку.
        it.copy(name = v.take(NAME_MAX), autoName = v.isBlank())
    }

    fun onRegime(r: Regime) = _state.update { it.copy(regime = r) }
    /**
     * The token text is capped at 1001 characters; checking the content is left to cleanToken in
     * submit.
     */
    fun onToken(v: String) =
        _state.update { it.copy(token = v.take(1001)) }
    fun toggleTokenVisible() = _state.update { it.copy(tokenVisible = !it.tokenVisible) }
    fun toggleNotice() = _state.update { it.copy(noticeOpen = !it.noticeOpen) }
    fun onQuery(v: String) = _state.update { it.copy(query = v.take(40)) }

    /**
     * Choosing the current kind changes nothing. Choosing another kind resets the query, brand,
     * name, token, file name and message together.
     */
    fun onKind(kind: PortfolioKind) {
        if (_state.value.busy) return
        if (kind != _state.value.kind) wipeFile() // выбранный файл стирается при смене типа
        _state.update {
            if (kind == it.kind) it
            else it.copy(kind = kind, query = "", brand = null, name = "", token = "", fileName = "", message = "")
        }
    }

    /** Выбор брокера или банка. */
    fun onBrand(brand: Brand) {
        // Brand changes are ignored while a request is running, so the snapshot taken in submit
        // stays consistent with the screen.
        if (_state.value.busy) return
        _state.update {
            // Уже введённым именем не откатываемся.
            val keepName = it.name.isNotBlank() && !it.autoName
            it.copy(
                brand = brand,
                name = if (keepName) it.name else if (brand.isOther) "" else brand.title,
                autoName = !keepName,
                message = "",
            )
        }
    }

    fun clearBrand() {
        if (_state.value.busy) return
        wipeFile()
        _state.update { it.copy(brand = null, token = "", fileName = "", message = "") }
    }

    fun setMode(mode: ConnectMode) {
        if (_state.value.busy) return
        // Manual mode sends no token, so the typed token, its visibility and any picked file are
        // all dropped.
        if (mode == ConnectMode.MANUAL) wipeFile()
        _state.update {
            if (mode == ConnectMode.MANUAL)
                it.copy(mode = mode, token = "", tokenVisible = false, fileName = "", message = "")
            else it.copy(mode = mode, message = "")
        }
    }

    /**
     * Switching the source keeps both the typed token and the file bytes, so the user can switch
     * back without losing either.
     */
    fun setSource(source: TokenSource) {
        if (_state.value.busy) return
        _state.update { it.copy(source = source, message = "") }
    }

    /**
     * A rejected file name also wipes any earlier file, so no stale bytes stay behind a cleared
     * fileName.
     */
    fun onFilePicked(name: String, bytes: ByteArray) {
        try {
            checkTokenFileName(name)
        } catch (e: InputError) {
            wipeFile()
            _state.update { it.copy(fileName = "", message = e.message ?: "", messageTone = Tone.DOWN) }
            return
        }
        // The array is held by reference, so a later wipe zeroes the caller's array as well.
        wipeFile()
        fileBytes = bytes
        _state.update { it.copy(fileName = name, message = "") }
    }

    /**
     * This is used when the file could not be read; the previous file is discarded just as with a
     * bad name.
     */
    fun onFileError() {
        wipeFile()
        _state.update {
            it.copy(fileName = "", message = "Не удалось прочитать файл с токеном", messageTone = Tone.DOWN)
        }
    }

    /**
     * The array is zeroed before the reference is dropped, so its contents do not linger in memory
     * until garbage collection.
     */
    private fun wipeFile() {
        fileBytes?.fill(0)
        fileBytes = null
    }

    /**
     * The message defaults to the DOWN tone; submit uses this helper for every validation failure.
     */
    private fun show(text: String, tone: Tone = Tone.DOWN) =
        _state.update { it.copy(message = text, messageTone = tone) }

    /** «Добавить портфель». */
    fun submit() {
        // One snapshot is read here, so all checks and the request use the same values even if the
        // state changes during the call.
        val s = _state.value
        if (s.busy) return
        // show returns Unit, so "return show(...)" both posts the message and leaves submit.
        val brand = s.brand ?: return show(
            if (s.isBank) "Выберите банк" else "Выберите брокера",
        )
        val name = try {
            cleanPortfolioName(s.name)
        } catch (e: InputError) {
            return show(e.message ?: "")
        }
        // «Без токена» — токен не передаётся.
        val token: String? = if (s.noToken) null else try {
            when (s.source) {
                TokenSource.INPUT -> cleanToken(s.token, brand.broker)
                TokenSource.FILE -> {
                    // The file bytes are not wiped when validation fails, so the user can fix the
                    // name and submit again without picking the file again.
                    val bytes = fileBytes
                        ?: return show("Выберите файл с токеном")
                    tokenFromFileBytes(bytes, brand.broker)
                }
            }
        } catch (e: InputError) {
            return show(e.message ?: "")
        }
        // У банка режим всегда BROKER.
        val regime = if (s.isBank) Regime.BROKER else s.regime
        // busy is set before the coroutine starts, so a repeated tap returns early at the check
        // above.
        _state.update {
            it.copy(busy = true,
                message = if (s.noToken) "" else "Проверяю токен у брокера — это может занять до минуты…",
                messageTone = Tone.MUTED)
        }
        viewModelScope.launch {
            try {
                // serverBroker takes priority when it is present; otherwise the broker of the
                // chosen brand is sent.
                val created = repo.createPortfolio(
                    name = name,
                    broker = s.serverBroker ?: brand.broker,
                    token = token,
                    taxRegime = regime.key,
                    brand = brand.key,
                )
                // The bytes are wiped only after success. On failure they stay in place for
                // another attempt.
                wipeFile()
                _state.update { it.copy(busy = false, created = created, token = "", fileName = "", message = "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    it.copy(
                        busy = false,
                        message = e.detail,
                        messageTone = Tone.DOWN,
                        sessionExpired = if (e.isSessionExpired()) e else null,
                    )
                }
            } catch (e: Exception) {
                // Any other exception gets one fixed message and never shows its details.
                _state.update {
                    it.copy(busy = false, message = "На сервере произошла ошибка. Попробуйте ещё раз позже",
                        messageTone = Tone.DOWN)
                }
            }
        }
    }

    /**
     * This wipes the file bytes when the ViewModel is destroyed, even if submit never ran.
     */
    override fun onCleared() {
        wipeFile()
    }

    /**
     * These are fixed texts shown on the screen, kept here next to the logic that decides when
     * they appear.
     */
    companion object {
        const val NOTICE_TITLE = "Токен — это ключ доступа к вашему брокерскому счёту"
        const val NOTICE_SHORT =
            "Храните его как пароль. Все запросы приложения к брокеру — только на чтение."
        const val NOTICE_DETAILS =
            "• Токен отправляется на ваш сервер Invest один раз, сервер хранит его в зашифрованном " +
            "виде и никому не отдаёт — даже этому приложению. На телефоне токен не сохраняется.\n" +
            "• Если выбрать файл, приложение прочитает токен из него и отправит на сервер.\n" +
            "• Сервер передаёт токен только брокеру — по защищённому соединению.\n" +
            "• Приложение только получает данные: позиции, деньги на счёте, операции и графики купонов. " +
            "Заявок оно не выставляет и денег не переводит.\n" +
            "• Т-Банк: выпускайте токен с доступом «Только для чтения» — даже если он попадёт к посторонним, " +
            "торговать с ним будет нельзя.\n" +
            "• Финам: в документации не описан выбор прав для токена — считайте, что он даёт полный доступ, " +
            "и храните его особенно бережно.\n" +
            "• БКС: создайте в веб-версии БКС Мир инвестиций токен API «для чтения» — токен для торговли " +
            "приложение не примет. Токен действует 90 дней, потом создайте новый.\n" +
            "• Не пересылайте токен и не кладите файл с ним в общие папки. Если токен мог попасть к " +
            "посторонним — отзовите его в личном кабинете брокера и выпустите новый."

        const val BANK_HINT =
            "Сюда добавляются вклады, накопительные счета и просто деньги на счёте: проценты и сроки " +
            "указываются у каждого счёта отдельно."
        const val FILE_HINT =
            "Приложение прочитает токен из файла и отправит на сервер."
        const val INPUT_HINT =
            "Уйдёт на сервер в зашифрованном виде; на телефоне не сохраняется."
        const val MANUAL_HINT =
            "Приложение пока не может работать с API этого брокера. Позиции добавляются вручную " +
            "или импортом отчёта брокера: файл Excel или CSV со сделками. Всё остальное работает " +
            "как обычно: позиции, доход, календарь выплат."
    }
}
