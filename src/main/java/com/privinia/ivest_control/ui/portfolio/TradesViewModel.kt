/*
 * Drives the trades screen of one portfolio. Every user action updates a single MutableStateFlow
 * of TradesUiState, and network calls run in viewModelScope through TradesRepository. Loading the
 * list also starts the optional broker journal fetch, and adding, deleting or importing a trade
 * reloads the list and then calls onChanged. The add form changes through edit, is validated in
 * submit with number and is guarded by formBusy, while ticker suggestions run as a debounced,
 * cancellable job. Import takes two steps: onImportPicked holds the bytes and importConfirmed
 * sends them. An expired session from any request goes to sessionError instead of the visible
 * message fields.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.InstrumentDto
import com.privinia.ivest_control.data.dto.TradeDto
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.data.repo.TradesRepository
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.tr
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Доход, а не сделка (dividend / coupon). */
fun isIncome(kind: String): Boolean = kind == "dividend" || kind == "coupon"

/**
 * VM раздела «Сделки» портфеля. Состояние — [TradesUiState];
 * [withBroker] — дополнительно грузить журнал сделок брокера; об изменениях
 * сообщает [onChanged].
 */
class TradesViewModel(
    private val repo: TradesRepository,
    private val portfolioId: Long,
    private val onChanged: () -> Unit = {},
    private val today: () -> LocalDate = { LocalDate.now() },
    private val withBroker: Boolean = false,
) : ViewModel() {

    // Every change goes through update, so each coroutine applies its change to the latest state
    // instead of overwriting another's.
    private val _state = MutableStateFlow(TradesUiState())
    val state: StateFlow<TradesUiState> = _state.asStateFlow()

    // Текущий поиск подсказок по тикеру.
    private var search: Job? = null

    // Текущая загрузка журнала брокера.
    private var brokerJob: Job? = null

    // Construction starts the first fetch, so the list, and the broker journal when withBroker is
    // set, begin loading without any call from the UI.
    init {
        load()
    }

    // --- список сделок ---------------------------------------------------

    fun load() {
        // Re-entry guard: a call while a fetch runs does nothing, and the broker journal below is
        // not restarted either.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val trades = repo.trades(portfolioId)
                _state.update { it.copy(trades = trades, loaded = true, error = null) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine rather than being
                // swallowed by the generic Exception branch.
                throw e
            } catch (e: ApiError) {
                _state.update {
                    // An expired session is reported through sessionError instead of error, and
                    // error keeps its previous value.
                    if (e.isSessionExpired()) {
                        it.copy(sessionError = e)
                    } else {
                        it.copy(error = e.detail)
                    }
                }
            } catch (e: Exception) {
                // Транспорт/парсинг (не-ApiError) — общее сообщение.
                _state.update { it.copy(error = "На сервере произошла ошибка. Попробуйте ещё раз позже") }
            } finally {
                // Cleared whatever the outcome, so the guard at the top of load cannot stay set
                // after a failure.
                _state.update { it.copy(loading = false) }
            }
        }
        // Called right after the list fetch is launched, not after it finishes, so both requests
        // run in parallel; it returns at once when withBroker is false.
        loadBrokerTrades()
    }

    /** Журнал сделок брокера: догрузка страницами по курсору `nextBefore`,
     *  не более [BROKER_PAGES_MAX] страниц. Вызывается из [load]. */
    private fun loadBrokerTrades() {
        if (!withBroker || _state.value.brokerLoading) return
        // The journal is rebuilt from scratch: the old list is emptied before the first page, and
        // each page is appended as soon as it arrives.
        _state.update { it.copy(brokerTrades = emptyList(), brokerLoading = true, brokerError = null) }
        brokerJob?.cancel()
        brokerJob = viewModelScope.launch {
            try {
                // The first request passes a null cursor; each later one passes the previous
                // page's nextBefore.
                var page = repo.brokerTrades(portfolioId, null)
                var pages = 0
                while (true) {
                    val trades = page.trades
                    _state.update { it.copy(brokerTrades = it.brokerTrades + trades) }
                    pages += 1
                    val before = page.nextBefore ?: break
                    // pages reaches 20 right after the twentieth page is appended, so at most 20
                    // requests are made even if the server keeps returning a cursor.
                    if (pages >= BROKER_PAGES_MAX) break
                    page = repo.brokerTrades(portfolioId, before)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    if (e.isSessionExpired()) {
                        it.copy(sessionError = e)
                    } else {
                        it.copy(brokerError = e.detail)
                    }
                }
            } catch (e: Exception) {
                // Транспорт (не-ApiError) — общее сообщение, загрузка не залипает.
                _state.update { it.copy(brokerError = "На сервере произошла ошибка. Попробуйте ещё раз позже") }
            } finally {
                _state.update { it.copy(brokerLoading = false) }
            }
        }
    }

    // --- форма за/продал -------------------------------------------------

    fun openForm() {
        // Starts a blank form dated today(), discarding any form already open along with its
        // message and suggestions.
        _state.update { it.copy(form = TradeForm(date = today()), formMessage = "", suggestions = emptyList()) }
    }

    /** Форма, предзаполненная тикером и валютой бумаги. Если форма уже
     *  открыта на этом тикере — ничего не сбрасываем. */
    fun openFor(symbol: String, currency: String = "RUB") {
        _state.update {
            val form = it.form
            // An absent form or one for another ticker is replaced; the same ticker keeps what the
            // user already typed, such as quantity and price.
            if (form == null || form.symbol != symbol) {
                it.copy(
                    form = TradeForm(symbol = symbol, date = today(), currency = currency),
                    formMessage = "",
                    suggestions = emptyList(),
                )
            } else {
                it
            }
        }
    }

    fun closeForm() {
        // Ignored while a submit is in flight, so the form stays until the request either closes
        // it or clears formBusy.
        _state.update { if (it.formBusy) it else it.copy(form = null, formMessage = "", suggestions = emptyList()) }
    }

    private fun edit(change: (TradeForm) -> TradeForm) {
        // Does nothing when no form is open, so late field callbacks cannot recreate a closed
        // form.
        _state.update { s -> s.form?.let { s.copy(form = change(it)) } ?: s }
    }

    fun onKind(kind: String) = edit { it.copy(kind = kind) }
    fun onDate(date: LocalDate) = edit { it.copy(date = date) }

    /** Числовые поля ограничены 20 символами; само число проверяется
     *  через [number] при отправке. */
    fun onQuantity(v: String) = edit { it.copy(quantity = v.take(20)) }

    fun onPrice(v: String) = edit { it.copy(price = v.take(20)) }
    fun onCurrency(v: String) = edit { it.copy(currency = v) }
    fun onFee(v: String) = edit { it.copy(fee = v.take(20)) }

    /** Заметка — до 200 символов. */
    fun onNote(v: String) = edit { it.copy(note = v.take(NOTE_MAX)) }

    fun onSymbol(v: String) {
        val symbol = v.take(20)
        edit { it.copy(symbol = symbol) }
        // Cancelling the previous job debounces the search: only the last edit within
        // SEARCH_DELAY_MS reaches the repository.
        search?.cancel()
        // Fewer than two non-blank characters clear the suggestions without a request; for example
        // " a " trims to one character.
        if (symbol.trim().length < 2) {
            _state.update { it.copy(suggestions = emptyList()) }
            return
        }
        search = viewModelScope.launch {
            delay(SEARCH_DELAY_MS)
            // The query uses the trimmed text, but the check below compares the stored, untrimmed
            // symbol.
            val found = runCatching { repo.instruments(symbol.trim()) }
                .getOrDefault(emptyList())  // подсказки — best-effort, не топят форму
            _state.update { s ->
                // Актуальность ответа по тексту: если пока ехал запрос тикер
                // сменился, ответ устарел и игнорируется.
                if (s.form?.symbol == symbol) s.copy(suggestions = found.take(5)) else s
            }
        }
    }

    fun pick(i: InstrumentDto) {
        // Cancels any pending search so a delayed response cannot refill the list after a pick.
        search?.cancel()
        // An empty ticker falls back to the ISIN; a non-empty currency is uppercased, and an empty
        // one keeps the form's current value.
        edit { f ->
            f.copy(
                symbol = i.ticker.ifEmpty { i.isin },
                currency = i.currency.uppercase().ifEmpty { f.currency },
            )
        }
        _state.update { it.copy(suggestions = emptyList()) }
    }

    fun submit() {
        // Validation reads one snapshot; each failure sets formMessage through formError and
        // returns without a request.
        val s0 = _state.value
        val form = s0.form ?: return
        if (s0.formBusy) return   // guard double-tap
        // Normalised before validation and sending, so " abc " is sent as "ABC".
        val symbol = form.symbol.trim().uppercase()
        if (symbol.isEmpty()) return formError("Введите тикер или ISIN")

        // dividend/coupon: qty=1, price — сумма.
        val income = isIncome(form.kind)
        // Income rows ignore the quantity field and send 1; trades need a positive number, so "0"
        // or "-2" fail with the quantity message.
        val qty = if (income) 1.0 else number(form.quantity)?.takeIf { it > 0 } ?: return formError("Введите количество")
        // Zero is accepted as a price or amount; only negative or unparsable text is rejected.
        val price = number(form.price)?.takeIf { it >= 0 } ?: return formError(
            if (income) "Введите сумму" else "Введите цену"
        )
        // A blank fee becomes 0.0; otherwise it must parse and be non-negative, and the message
        // wording depends on income.
        val fee = if (form.fee.isBlank()) 0.0
        else number(form.fee)?.takeIf { it >= 0 }
            ?: return formError(if (income) "Налог — от 0" else "Комиссия — от 0")

        // The date is sent as LocalDate.toString, the ISO yyyy-MM-dd form; currency is sent
        // exactly as stored.
        val request = TradeRequest(
            date = form.date.toString(),
            kind = form.kind,
            symbol = symbol,
            quantity = qty,
            price = price,
            currency = form.currency,
            fee = fee,
            note = form.note.trim(),
        )
        // Set synchronously before the coroutine starts, which is what makes the double-tap guard
        // above work.
        _state.update { it.copy(formBusy = true, formMessage = "", suggestions = emptyList()) }
        viewModelScope.launch {
            try {
                repo.addTrade(portfolioId, request)
                // On success the form closes and done grows by one; nothing in this class resets
                // done.
                _state.update { it.copy(form = null, formBusy = false, done = it.done + 1) }
                // If a list fetch is already running, load returns early, and this reload is
                // skipped.
                load()
                // onChanged runs right after the reload is started, not after it completes.
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    if (e.isSessionExpired()) {
                        it.copy(sessionError = e, formBusy = false)
                    } else {
                        // The server's message is shown in the form, which stays open for
                        // correction.
                        it.copy(formMessage = e.detail, formTone = Tone.DOWN, formBusy = false)
                    }
                }
            } catch (e: Exception) {
                // Транспорт (не-ApiError) не должен залочить кнопку.
                _state.update {
                    it.copy(formBusy = false, formMessage = "На сервере произошла ошибка. Попробуйте ещё раз позже")
                }
            }
        }
    }

    // Returns Unit, which lets submit write return formError(...) on the right of an elvis.
    private fun formError(text: String) {
        _state.update { it.copy(formMessage = text, formTone = Tone.DOWN) }
    }

    // --- удаление --------------------------------------------------------

    fun askDelete(t: TradeDto) = _state.update { it.copy(deleteAsk = t) }
    fun cancelDelete() = _state.update { it.copy(deleteAsk = null) }

    fun deleteConfirmed() {
        // Acts only after askDelete has set the target; a second confirm finds null and returns.
        val t = _state.value.deleteAsk ?: return
        // The dialog closes before the request, so a failure is reported through the list's error
        // field.
        _state.update { it.copy(deleteAsk = null) }
        viewModelScope.launch {
            try {
                repo.deleteTrade(portfolioId, t.id)
                load()
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    if (e.isSessionExpired()) {
                        it.copy(sessionError = e)
                    } else {
                        it.copy(error = e.detail)
                    }
                }
            } catch (e: Exception) {
                // Transport (не-ApiError) — generic RU
                _state.update { it.copy(error = "На сервере произошла ошибка. Попробуйте ещё раз позже") }
            }
        }
    }

    // Clears only error; sessionError is left as it is.
    fun dismissError() = _state.update { it.copy(error = null) }

    // --- импорт сделок (лимит 1 МБ) --------------------------------------

    private var importBytes: ByteArray? = null

    fun onImportPicked(name: String, bytes: ByteArray) {
        // The limit is inclusive: 1_000_000 bytes pass and 1_000_001 are rejected, while an
        // earlier pick stays pending.
        if (bytes.size > IMPORT_MAX_BYTES) {
            _state.update {
                it.copy(
                    importResult = "Файл больше 1 МБ — разделите его на несколько",
                    importSkipped = emptyList(),
                )
            }
            return
        }
        // The bytes stay in this private field outside TradesUiState; importFile is what the UI
        // sees as pending.
        importBytes = bytes
        _state.update { it.copy(importFile = name, importResult = null, importSkipped = emptyList()) }
    }

    /** Файл не удалось прочитать: показываем сообщение об ошибке. */
    fun onImportError() {
        _state.update {
            it.copy(
                importResult = "Не удалось прочитать файл",
                importSkipped = emptyList(),
            )
        }
    }

    fun cancelImport() {
        // Drops the bytes as well as the name, so a later importConfirmed returns without sending.
        importBytes = null
        _state.update { it.copy(importFile = null) }
    }

    fun importConfirmed(replace: Boolean) {
        // Needs a prior successful onImportPicked; the name falls back to an empty string if none
        // was recorded.
        val bytes = importBytes ?: return
        val name = _state.value.importFile ?: ""
        // Cleared before sending, so a repeated confirm stops at the check above instead of
        // uploading twice.
        importBytes = null
        _state.update { it.copy(importBusy = true, importFile = null, importResult = null, importSkipped = emptyList()) }
        viewModelScope.launch {
            try {
                // replace is passed through unchanged, and the repository decides what it does to
                // existing trades.
                val r = repo.importTrades(portfolioId, bytes, name, replace)
                // r.added fills the {0} placeholder; r.skipped is shown as the repository returned
                // it.
                _state.update {
                    it.copy(
                        importBusy = false,
                        importResult = tr("Загружено сделок: {0}", r.added),
                        importSkipped = r.skipped,
                    )
                }
                load()
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    if (e.isSessionExpired()) {
                        it.copy(importBusy = false, sessionError = e)
                    } else {
                        // Errors land in importResult, the same field used for the success
                        // message.
                        it.copy(importBusy = false, importResult = e.detail)
                    }
                }
            } catch (e: Exception) {
                // Transport (не-ApiError) — generic RU
                _state.update {
                    it.copy(importBusy = false, importResult = "На сервере произошла ошибка. Попробуйте ещё раз позже")
                }
            }
        }
    }

    fun dismissImportResult() = _state.update { it.copy(importResult = null, importSkipped = emptyList()) }

    companion object {
        /**
         * Compared with the raw byte count in onImportPicked, so the limit is 1,000,000 bytes
         * rather than 1 MiB.
         */
        const val IMPORT_MAX_BYTES = 1_000_000
        const val NOTE_MAX = 200
        const val BROKER_PAGES_MAX = 20 // предел страниц журнала брокера за одну загрузку

        /** Шаблон CSV для импорта сделок. */
        const val TEMPLATE_CSV = "Event,Date,Symbol,Price,Quantity,Currency,FeeTax,Note\n" +
            "Buy,2026-01-15,SBER,285.50,10,RUB,1.43,первая покупка\n" +
            "Buy,2026-02-03,RU000A0JX0J2,985.20,5,RUB,0,облигация по ISIN\n" +
            "Sell,2026-03-10,SBER,301.00,4,RUB,0.60,\n" +
            "Dividend,2026-07-20,SBER,34.84,6,RUB,27.17,\"дивиденд: Price — на акцию, FeeTax — налог\"\n" +
            "Coupon,2026-08-01,RU000A0JX0J2,35.40,5,RUB,0,купон: Price — на облигацию\n"

        /** Доступные валюты. */
        val CURRENCIES = listOf("RUB", "USD", "EUR", "CNY", "HKD")
        /**
         * Pause in onSymbol between the last edit and the instrument request.
         */
        private const val SEARCH_DELAY_MS = 400L

        /** Число из ввода: пробелы (обычные и неразрывные) убираем,
         *  запятую → точку; не-число и не-конечное значение → null. */
        fun number(text: String): Double? {
            // Removes every space and swaps the comma, so "1 234,50" becomes "1234.50" and parses
            // to 1234.5.
            val v = text.replace(" ", "")
                .replace(" ", "")
                .replace(",", ".")
                .trim()
                .toDoubleOrNull()
            return v?.takeIf { it.isFinite() }
        }
    }
}
