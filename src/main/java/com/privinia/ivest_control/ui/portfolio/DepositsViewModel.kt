/*
 * Keeps the deposits screen for one portfolio in a single StateFlow: it loads the list from the
 * repository, drives an add and edit form, and runs a two-step delete. On creation it reads the
 * saved sort and starts a load. Form handlers replace the form copy inside the state, and submit
 * validates it, sends an add or update, then reloads and calls onChanged. Errors are split three
 * ways: an expired session goes to sessionError, other ApiError text goes to error or formMessage,
 * and anything else shows a fixed message. The loading and formBusy flags block overlapping loads
 * and double submits.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.data.dto.DepositRequest
import com.privinia.ivest_control.data.repo.DepositsRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.format.Tone

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import kotlin.math.floor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Вклады портфеля: список, форма добавления и правки, удаление. */
class DepositsViewModel(
    private val repo: DepositsRepository,
    private val portfolioId: Long,
    /** Вызывается после сохранения или удаления вклада. */
    private val onChanged: () -> Unit = {},
    private val today: () -> LocalDate = { LocalDate.now() },
    private val settings: SettingsStore? = null,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : ViewModel() {

    // ── состояние ───────────────────────────────────────────────────────────

    private val _state = MutableStateFlow(DepositsUiState())
    val state: StateFlow<DepositsUiState> = _state.asStateFlow()

    /** Когда список перечитывался. 0 — ещё ни разу. */
    private var loadedAt = 0L

    init {
        // Сортировка берётся из сохранённых настроек.
        if (settings != null) viewModelScope.launch {
            // A stored value outside SORTS becomes SORT_DATE.
            val saved = settings.current().depositSort
            _state.update { it.copy(sort = if (saved in SORTS) saved else SORT_DATE) }
        }
        // Runs at once and does not wait for the sort coroutine, because sort is only a field in
        // the state and does not affect the request.
        load()
    }

    /** Поменять сортировку и запомнить выбор в настройках. */
    fun setSort(sort: String) {
        // Unknown values are ignored, so neither the state nor the settings change.
        if (sort !in SORTS) return
        _state.update { it.copy(sort = sort) }
        if (settings != null) viewModelScope.launch {
            settings.update { it.copy(depositSort = sort) }
        }
    }

    /** Перечитать список, если он старше FRESH_MS. */
    fun loadIfStale() {
        // A loadedAt of 0 means no load has succeeded yet, so the first call always loads. If the
        // last load was at 100000 ms, a call at 110000 is skipped and a call at 116000 loads. The
        // clock is derived from System.nanoTime, so changes to the wall clock do not affect it.
        if (loadedAt != 0L && clock() - loadedAt < FRESH_MS) return
        load()
    }

    /** Перечитать список вкладов. */
    fun load() {
        // Acts as a re-entrancy guard: a call made while a request is in flight is dropped, not
        // queued.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val deposits = repo.deposits(portfolioId)
                // Set only on success, so after a failure loadIfStale still treats the list as
                // stale.
                loadedAt = clock()
                _state.update { it.copy(deposits = deposits, loaded = true, error = null) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as an error; it must
                // come before the catch for Exception.
                throw e
            } catch (e: ApiError) {
                _state.update {
                    // An expired session goes to sessionError for the screen to handle. Other API
                    // errors show their detail text.
                    if (e.isSessionExpired()) it.copy(sessionError = e) else it.copy(error = e.detail)
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "На сервере произошла ошибка. Попробуйте ещё раз позже") }
            } finally {
                // Runs on every outcome, including cancellation, so the loading guard can never
                // stay set.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    // ── форма ───────────────────────────────────────────────────────────────

    /** Открыть пустую форму нового вклада сроком на год. */
    fun openForm() {
        // Builds the default name from the names in the loaded list, and sets both dates from
        // today().
        _state.update {
            it.copy(
                form = DepositForm(
                    name = freeName(DepositKind.DEPOSIT, it.deposits.map { d -> d.name }),
                    opened = today(),
                    closes = today().plusYears(1),
                ),
                formMessage = "",
            )
        }
    }

    /**
     * Открыть на правку. Закрытый процентный вклад открывается заново:
     * с сегодняшнего дня на полгода.
     */
    fun edit(d: DepositDto) {
        // A closed deposit whose interest is not "none" is reopened: it keeps its id, its kind is
        // forced to DEPOSIT and it starts a new six-month term.
        if (d.closed && d.interest != "none") {
            val opened = today()
            // Uses the amount from value when it is positive, otherwise amount; with value 105000
            // and amount 100000 the form shows 105000. Interest outside INTEREST becomes "end".
            val form = DepositForm(
                editId = d.id,
                kind = DepositKind.DEPOSIT,
                name = d.name,
                amount = plain(d.value.takeIf { it > 0 } ?: d.amount),
                currency = d.currency,
                rate = plain(d.rate),
                opened = opened,
                closes = opened.plusMonths(6),
                interest = d.interest.takeIf { it in INTEREST } ?: "end",
                note = d.note,
                reopen = true,
            )
            _state.update { it.copy(form = form, formMessage = "") }
        } else {
            // LocalDate.parse expects ISO yyyy-MM-dd and throws on any other text; that exception
            // is not caught here.
            val opened = LocalDate.parse(d.opened)
            val closes = d.closes?.let(LocalDate::parse)
            // "none" gives MONEY whatever the close date is, a missing close date gives SAVINGS,
            // and anything else gives DEPOSIT.
            val kind = when {
                d.interest == "none" -> DepositKind.MONEY
                closes == null -> DepositKind.SAVINGS
                else -> DepositKind.DEPOSIT
            }
            // The form always gets a close date, opened plus one year for MONEY and SAVINGS, so
            // switching to DEPOSIT has one ready.
            val form = DepositForm(
                editId = d.id,
                kind = kind,
                name = d.name,
                amount = plain(d.amount),
                currency = d.currency,
                rate = if (kind == DepositKind.MONEY) "" else plain(d.rate),
                opened = opened,
                closes = closes ?: opened.plusYears(1),
                interest = if (kind == DepositKind.MONEY) "end" else d.interest,
                note = d.note,
            )
            _state.update { it.copy(form = form, formMessage = "") }
        }
    }

    /** Открыть на правку вклад по id. false — такого вклада в списке нет. */
    fun editById(id: Long): Boolean {
        // Searches only the loaded list, so it returns false before the first load finishes.
        val d = _state.value.deposits.find { it.id == id } ?: return false
        edit(d)
        return true
    }

    // Ignored while formBusy, so a request in flight keeps its form open to show the result.
    fun closeForm() = _state.update { if (it.formBusy) it else it.copy(form = null, formMessage = "") }

    // Does nothing when no form is open.
    private fun change(f: (DepositForm) -> DepositForm) = _state.update { s ->
        s.form?.let { s.copy(form = f(it)) } ?: s
    }

    fun onKind(kind: DepositKind) = _state.update { s ->
        val f = s.form ?: return@update s
        val taken = s.deposits.map { it.name }
        // DEPOSIT keeps the current close date, or uses opened plus one year; other kinds clear
        // it.
        var next = f.copy(
            kind = kind,
            closes = if (kind == DepositKind.DEPOSIT) f.closes ?: f.opened.plusYears(1) else null,
        )
        // Пустое или подставленное автоматически имя меняется вместе с видом.
        if (f.name.isBlank() || f.name == freeName(f.kind, taken)) {
            // A name counts as automatic if it equals freeName for the old kind. If the old title
            // is taken once, the form holds "<title> 2", and that name is replaced by the free
            // name for the new kind.
            next = next.copy(name = freeName(kind, taken))
        }
        // Начисление, которого нет у нового вида, заменяется доступным.
        if (next.interestModes.isNotEmpty() && next.interest !in next.interestModes) {
            // Prefers "capitalize" when the new kind offers it, otherwise takes the first mode it
            // offers.
            next = next.copy(
                interest = next.interestModes.firstOrNull { it == "capitalize" } ?: next.interestModes.first(),
            )
        }
        s.copy(form = next)
    }

    // Text length is capped here: the name at NAME_MAX, the amount at 20 characters, the rate at
    // 10 and the note at NOTE_MAX. Currency, interest and the dates are not checked.
    fun onName(v: String) = change { it.copy(name = v.take(NAME_MAX)) }
    fun onAmount(v: String) = change { it.copy(amount = v.take(20)) }
    fun onCurrency(v: String) = change { it.copy(currency = v) }
    fun onRate(v: String) = change { it.copy(rate = v.take(10)) }
    fun onOpened(v: LocalDate) = change { it.copy(opened = v) }
    fun onCloses(v: LocalDate) = change { it.copy(closes = v) }
    fun onInterest(v: String) = change { it.copy(interest = v) }
    fun onNote(v: String) = change { it.copy(note = v.take(NOTE_MAX)) }

    /** Проверить форму и создать или сохранить вклад. */
    fun submit() {
        val s = _state.value
        val form = s.form ?: return
        // Blocks a second submit while one is still in flight.
        if (s.formBusy) return

        val name = form.name.trim()
        if (name.isEmpty()) return formError("Введите название")
        // The amount must parse and be positive; zero gives the same message as an empty field.
        val amount = TradesViewModel.number(form.amount)?.takeIf { it > 0 }
            ?: return formError("Введите сумму")

        // MONEY skips the rate and date checks and sends rate 0, no close date and interest
        // "none".
        val req = when (form.kind) {
            DepositKind.MONEY -> DepositRequest(
                name, amount, form.currency,
                0.0, form.opened.toString(), null,
                "none", form.note.trim(),
            )
            else -> {
                // The range is inclusive: 0 and 100 pass, 100.5 fails.
                val rate = TradesViewModel.number(form.rate)?.takeIf { it in 0.0..100.0 }
                    ?: return formError("Ставка — от 0 до 100 %")
                // An opening date of today passes; tomorrow fails.
                if (form.opened.isAfter(today())) return formError("Дата открытия — не в будущем")
                val closes = if (form.kind == DepositKind.DEPOSIT) {
                    val c = form.closes ?: return formError("Выберите дату окончания вклада")
                    // The close date must be strictly later, so the opening day itself is
                    // rejected.
                    if (!c.isAfter(form.opened)) return formError("Дата окончания — позже даты открытия")
                    // YEARS.between counts whole years. From 2020-01-10, a close on 2050-12-31
                    // counts 30 and passes, while 2051-01-10 counts 31 and fails.
                    if (ChronoUnit.YEARS.between(form.opened, c) > 30L) {
                        return formError("Срок вклада — до 30 лет")
                    }
                    // SAVINGS reaches this point with a null close date.
                    c
                } else null
                DepositRequest(
                    name, amount, form.currency, rate,
                    form.opened.toString(), closes?.toString(),
                    form.interest, form.note.trim(),
                )
            }
        }

        // formBusy is set synchronously, before the coroutine starts, so the guard takes effect at
        // once.
        _state.update { it.copy(formBusy = true, formMessage = "") }
        viewModelScope.launch {
            try {
                // A null editId adds a new deposit; otherwise it updates one, including a reopened
                // deposit.
                if (form.editId == null) repo.addDeposit(portfolioId, req)
                else repo.updateDeposit(portfolioId, form.editId, req)
                // The form is closed and done goes up by one, so the screen can react to each
                // success.
                _state.update { it.copy(form = null, formBusy = false, done = it.done + 1) }
                // load starts its own coroutine, so onChanged runs without waiting for the new
                // list.
                load()
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    // On an expired session the form stays open and only busy is cleared.
                    if (e.isSessionExpired()) it.copy(formBusy = false, sessionError = e)
                    else it.copy(formBusy = false, formMessage = e.detail, formTone = Tone.DOWN)
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(formBusy = false, formMessage = "На сервере произошла ошибка. Попробуйте ещё раз позже")
                }
            }
        }
    }

    // Returns Unit, so "return formError(...)" both shows the message and leaves submit.
    private fun formError(text: String) = _state.update { it.copy(formMessage = text, formTone = Tone.DOWN) }

    // ── удаление ────────────────────────────────────────────────────────────

    /** Запросить подтверждение удаления. */
    fun askDelete(d: DepositDto) = _state.update { it.copy(deleteAsk = d) }

    /** Запросить удаление вклада, открытого в форме. */
    fun askDeleteEdited() {
        // Works only when the form edits an existing deposit that is still in the loaded list.
        val id = _state.value.form?.editId ?: return
        _state.value.deposits.find { it.id == id }?.let(::askDelete)
    }

    fun cancelDelete() = _state.update { it.copy(deleteAsk = null) }

    fun deleteConfirmed() {
        val d = _state.value.deleteAsk ?: return

        // The request is cleared before the call, so the dialog closes at once; deleting sets no
        // busy flag.
        _state.update { it.copy(deleteAsk = null) }
        viewModelScope.launch {
            try {
                repo.deleteDeposit(portfolioId, d.id)
                // Форма удалённого вклада закрывается.
                _state.update {
                    // The form is closed only if it was editing the deleted deposit.
                    it.copy(
                        form = it.form?.takeIf { f -> f.editId != d.id },
                        done = it.done + 1,
                    )
                }
                load()
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _state.update {
                    // Delete errors go to the screen-level error, not to formMessage.
                    if (e.isSessionExpired()) it.copy(sessionError = e) else it.copy(error = e.detail)
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "На сервере произошла ошибка. Попробуйте ещё раз позже") }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    companion object {
        /**
         * Matches the "none" interest that edit and submit use for the MONEY kind.
         */
        const val ACCOUNT = "none"

        /** Сколько миллисекунд список считается свежим. */
        const val FRESH_MS = 15000L

        const val NAME_MAX = 60
        const val NOTE_MAX = 200

        const val SORT_DATE = ""
        const val SORT_RATE = "rate"
        const val SORT_AMOUNT = "amount"

        val CURRENCIES = listOf("RUB", "USD", "EUR", "CNY")
        /**
         * The only sort values that init and setSort accept.
         */
        val SORTS = listOf(SORT_DATE, SORT_RATE, SORT_AMOUNT)
        /**
         * The interest modes that edit keeps when reopening a deposit.
         */
        val INTEREST = listOf("end", "monthly", "capitalize", "daily")

        /** Свободное имя для вида: «<вид>», если оно не занято, иначе «<вид> 2», «<вид> 3»… */
        fun freeName(kind: DepositKind, taken: List<String>): String {
            val base = kind.title
            // Comparison ignores case. If taken holds "t" and "T 2" and the base is "T", the
            // result is "T 3".
            if (taken.none { it.equals(base, ignoreCase = true) }) return base
            var n = 2
            while (taken.any { it.equals("$base $n", ignoreCase = true) }) n++
            return "$base $n"
        }

        /** Число для поля ввода: целые без «.0». */
        fun plain(x: Double): String {
            // Whole numbers below 1e15 lose the ".0": 1500.0 gives "1500", 1500.5 gives "1500.5",
            // and 1e15 gives "1.0E15".
            if (x == floor(x) && x < 1e15) return x.toLong().toString()
            return x.toString()
        }
    }
}
