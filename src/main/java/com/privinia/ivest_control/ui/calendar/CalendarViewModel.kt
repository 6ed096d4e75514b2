package com.privinia.ivest_control.ui.calendar

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.calendar.CalendarModel
import com.privinia.ivest_control.domain.calendar.DayInfo
import com.privinia.ivest_control.domain.calendar.ServerCalendar
import com.privinia.ivest_control.domain.i18n.tr
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CalendarViewModel(
    private val repo: MarketRepository,
    private val settings: SettingsStore,
    today: LocalDate = LocalDate.now(),
    /** System-driven restoration handle; keeps the selected day. */
    private val saved: SavedStateHandle,
    /** Injectable monotonic clock (ms) for the refresh cooldown. */
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
) : ViewModel() {

    private val _state = MutableStateFlow(CalendarUiState(today = today))
    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    /** The platform-survived selection, if any. Promoted at `load` time
     *  only when its month is reachable in the loaded range; otherwise the
     *  caller falls back to "today". A restored date that has fallen
     *  outside the bounds reverts to today. */
    private val restoredDay: LocalDate? =
        saved.get<String>(KEY_SELECTED)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    init {
        viewModelScope.launch {
            // A null selection writes nothing, so the last saved day stays in the handle.
            state.collect { s -> s.selected?.let { saved[KEY_SELECTED] = it.toString() } }
        }

        viewModelScope.launch {
            val s = settings.current()
            val filters = parseFilters(s.calendarFilters)
            _state.update { it.copy(filters = filters, paid = s.paidMarks, canceled = s.canceledMarks) }
            // This runs after filters and marks are in state, so the first buildDays already
            // applies saved filters and canceled marks.
            load()
        }
    }

    /** If already loading when called, remembers the request and issues one
     *  follow-up load when this one ends. */
    private var pending: Boolean? = null
    /** Number of transient-failure retries since the last successful load. */
    private var retries = 0

    fun load(refresh: Boolean = false) {
        // A load is in flight: remember the request in `pending`. A refresh
        // request is never downgraded to a plain one.
        if (_state.value.loading) { pending = refresh || pending == true; return }
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // Start time of this request; see the ApiError handler.
            val started = System.nanoTime()
            // Set when this request hands over to a retried load, which then owns `loading`.
            var retried = false
            try {
                val cal = repo.calendar(refresh)
                // `days` honors the event filters and `allDays` ignores them. Both honor accounts
                // and drop canceled entries.
                val data = CalendarModel.forPhone(ServerCalendar.fromDto(cal))
                retries = 0
                _state.update { s ->
                    val filtered = CalendarModel.withoutCanceled(
                        CalendarModel.buildDays(data.rows, data.rates, data.order, s.filters, s.accounts), s.canceled,
                    )
                    val unfiltered = CalendarModel.withoutCanceled(
                        CalendarModel.buildDays(data.rows, data.rates, data.order, null, s.accounts), s.canceled,
                    )
                    val withLoad = s.copy(
                        today = data.today, data = data, days = filtered, allDays = unfiltered, error = null,
                    )
                    val alreadyLoaded = s.loaded
                    // Restore path: promote the survived selection on the
                    // first load when it falls inside the bounds; otherwise
                    // fall through to today.
                    val restore = restoredDay
                        ?.takeIf { !alreadyLoaded && inBounds(withLoad, it.year, it.monthValue) }
                    val next =
                        when {
                            restore != null -> withLoad.copy(year = restore.year, month = restore.monthValue)
                            !alreadyLoaded ->
                                withLoad.copy(year = data.today.year, month = data.today.monthValue)

                            else -> withLoad
                        }
                    // On a reload the user's selection is kept. Otherwise the restored day is
                    // used, or defaultDay of the month just chosen.
                    val selected = restore ?: if (alreadyLoaded && s.selected != null) s.selected else defaultDay(next)
                    next.copy(selected = selected, loaded = true)
                }
            } catch (e: CancellationException) {
                // The generic Exception catch below would otherwise swallow coroutine cancellation
                // and set error.
                throw e
            } catch (e: ApiError) {
                // Retry a transient failure at most RETRIES_MAX times, and
                // only when it failed fast; a slow failure is reported as is.
                val elapsed = (System.nanoTime() - started) / 1_000_000
                // For example, a transient failure after 1200 ms is retried, but one after 6000 ms
                // is reported.
                val fast = elapsed < RETRY_IF_FASTER_MS
                if (e.isTransient && fast && retries < RETRIES_MAX) {
                    // `retries` resets only on success. Once RETRIES_MAX retries are spent, each
                    // later transient failure is reported at once until a load succeeds.
                    retries++
                    // Clear `loading` so the retry can start.
                    _state.update { it.copy(loading = false) }
                    delay(RETRY_DELAY_MS)
                    // Re-issue the same caller intent; the pending
                    // follow-up below is skipped.
                    retried = true
                    load(refresh)
                    // Returning here skips the pending block, so `pending` stays set and is
                    // handled when the retried load ends.
                    return@launch
                }
                _state.update {
                    // An expired session goes to `sessionError` instead of the
                    // load message.
                    if (e.isSessionExpired()) it.copy(sessionError = e)
                    else it.copy(error = tr("Календарь не обновлён — {0}", e.detail))
                }
            } catch (e: Exception) {
                // Any other failure: keep the last data and show a generic error.
                _state.update { it.copy(error = tr("Календарь не обновлён — {0}", tr("На сервере произошла ошибка. Попробуйте ещё раз позже"))) }
            } finally {
                if (!retried) _state.update { it.copy(loading = false) }
            }
            pending?.let { p ->
                pending = null
                // A pending refresh after a finished refresh is redundant;
                // anything else issues the follow-up load.
                if (!refresh || !p) load(p)
            }
        }
    }

    fun refresh() {
        // Refresh with cooldown: suppress if a previous refresh was < 5 s
        // ago. Plain load() isn't rate-limited.
        val now = clockMs()
        val last = lastRefreshAt
        // The first refresh always passes. A refresh made while a load is running still starts the
        // cooldown, even though it only becomes pending.
        if (last != null && now - last < 5_000L) return
        lastRefreshAt = now
        load(refresh = true)
    }

    /** Clock time (ms) of the last accepted refresh, for the cooldown gate. */
    private var lastRefreshAt: Long? = null


    companion object {
        /** Maximum transient-failure retries and the delay before each. */
        internal const val RETRIES_MAX = 2
        internal const val RETRY_DELAY_MS = 1500L
        /** A failed request is retried only when it took less than this. */
        internal const val RETRY_IF_FASTER_MS = 5_000L
        private const val KEY_SELECTED = "selected"

        /** Events always added to include-form saved filters; the
         *  exclude form ("!") keeps them unless listed. */
        private val ADDED_LATER = setOf("deposits")

        /** Format: "" = all, "-" = none, "!a,b" = exclude, "a,b" = include. */
        fun parseFilters(raw: String): Set<String> = when {
            raw == "" -> CalendarModel.ALL_FILTERS
            raw == "-" -> emptySet()
            // Unknown names in the exclude form remove nothing. The include form drops unknown
            // names and always adds ADDED_LATER.
            raw.startsWith("!") -> CalendarModel.ALL_FILTERS - raw.drop(1).split(",").toSet()
            else -> raw.split(",").filter { it in CalendarModel.ALL_FILTERS }.toSet() + ADDED_LATER
        }

        /**
         * saveFilters never writes the include form. The empty set is checked first, and
         * containsAll lets extra keys still save as "".
         */
        fun saveFilters(filters: Set<String>): String = when {
            filters.isEmpty() -> "-"
            filters.containsAll(CalendarModel.ALL_FILTERS) -> ""
            else -> "!" + (CalendarModel.ALL_FILTERS - filters).sorted().joinToString(",")
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    fun toggleAccount(label: String) = _state.update { s ->
        val all = s.data?.order ?: emptyList()
        // First toggle: transition from "all" (empty set = all on) to
        // "all minus this" — toggling one account from all must drop it,
        // not narrow to it alone. Subsequent toggles flip a single account.
        val base = if (s.accounts.isEmpty()) all.toSet() else s.accounts
        val next = if (label in base) base - label else base + label
        // An empty selection is rejected with a warning. Full = both
        // represent "all" — unify as empty.
        if (next.isEmpty()) {
            // Bumping warningSeq makes a repeated identical warning a new state value.
            s.copy(warningSeq = s.warningSeq + 1, warning = "Должен быть выбран хотя бы один счёт")
        } else {
            // With accounts a, b, c: toggling b gives {a, c}. Toggling b again gives size 3, which
            // is stored as empty.
            val normalized = if (next.size == all.size) emptySet() else next
            s.copy(
                days = rebuild(s, accounts = normalized),
                allDays = rebuild(s, filters = null, accounts = normalized),
                accounts = normalized,
            )
        }
    }

    fun allAccounts() = _state.update { s ->
        s.copy(days = rebuild(s, accounts = emptySet()), allDays = rebuild(s, filters = null, accounts = emptySet()), accounts = emptySet())
    }

    // Recomputes the day map for the given filters, accounts and canceled
    // marks; without loaded data the current days are kept.
    private fun rebuild(
        s: CalendarUiState,
        filters: Set<String>? = s.filters,
        accounts: Set<String> = s.accounts,
        canceled: Set<String> = s.canceled,
    ): Map<LocalDate, DayInfo> {
        // Before the first successful load, the day maps stay as they are.
        val raw = s.data ?: return s.days
        val built = CalendarModel.buildDays(raw.rows, raw.rates, raw.order, filters, accounts)
        return CalendarModel.withoutCanceled(built, canceled)
    }

    /** Toggle the "paid" mark; writes the current marks into settings. */
    fun togglePaid(key: String) {
        _state.update { s ->
            if (key in s.paid) s.copy(paid = s.paid - key)
            // Paid and canceled are mutually exclusive. Both days and allDays are rebuilt.
            else withCanceled(s.copy(paid = s.paid + key), s.canceled - key)
        }
        saveMarks()
    }

    /** Toggle the "canceled" mark; cancels remove from cached days. */
    fun toggleCanceled(key: String) {
        _state.update { s ->
            if (key in s.canceled) withCanceled(s, s.canceled - key)
            else withCanceled(s.copy(paid = s.paid - key), s.canceled + key)
        }
        saveMarks()
    }

    /** Canceled-aware copy of [s]: resets the day caches to the new canceled set. */
    private fun withCanceled(s: CalendarUiState, canceled: Set<String>): CalendarUiState = s.copy(
        days = rebuild(s, canceled = canceled),
        allDays = rebuild(s, filters = null, canceled = canceled),
        canceled = canceled,
    )

    // Marks older than 18 months are dropped when saving.
    private fun saveMarks() {
        // The state is read before launching, so the save reflects this toggle even if the state
        // changes before the coroutine runs.
        val s = _state.value
        viewModelScope.launch {
            // The keys are compared as text on their first ten characters. This matches date order
            // only for ISO yyyy-MM-dd prefixes. The cutoff uses the device date, not state.today.
            val cutoff = LocalDate.now().minusMonths(18).toString()
            settings.update {
                it.copy(
                    paidMarks = s.paid.filterTo(mutableSetOf()) { k -> k.take(10) >= cutoff },
                    canceledMarks = s.canceled.filterTo(mutableSetOf()) { k -> k.take(10) >= cutoff },
                )
            }
        }
    }

    fun toggleFilter(key: String) {
        _state.update { s ->
            val next = if (key in s.filters) s.filters - key else s.filters + key
            // Reject turning off the last visible event filter.
            val visible = s.visibleFilters.map { it.key }.toSet()
            // Only filters in visibleFilters count toward the one-must-stay rule.
            if (next.any { it in visible }) {
                // allDays ignores filters, so only days needs rebuilding.
                s.copy(days = rebuild(s, filters = next), filters = next)
            } else {
                s.copy(warningSeq = s.warningSeq + 1, warning = "Должно быть выбрано хотя бы одно событие")
            }
        }
        // Keep the last *accepted* set (not the rejected `next`): on a warning
        // _state.filters is still a valid set.
        val kept = _state.value.filters
        viewModelScope.launch {
            settings.update { it.copy(calendarFilters = CalendarViewModel.saveFilters(kept)) }
        }
    }

    fun goMonth(step: Int) {
        val s = _state.value
        val (y, m) = CalendarModel.shiftMonth(s.year, s.month, step)
        // Navigation stays within January of this year through December
        // of next year.
        if (!inBounds(s, y, m)) return
        showMonth(y, m, day = null)
    }

    fun goToday() = _state.value.today.let { showMonth(it.year, it.monthValue, it) }

    fun goNextPayment() {
        val s = _state.value
        val next = CalendarModel.nextPaymentDay(s.days, s.today) ?: return
        showMonth(next.year, next.monthValue, next)
    }

    fun selectDay(day: LocalDate) {
        val s = _state.value
        if (!inBounds(s, day.year, day.monthValue)) return
        // Picking a day in another month also switches the shown month.
        if (day.year != s.year || day.monthValue != s.month) showMonth(day.year, day.monthValue, day)
        else _state.update { it.copy(selected = day) }
    }

    private fun showMonth(year: Int, month: Int, day: LocalDate?) = _state.update { s ->
        val moved = s.copy(year = year, month = month)
        moved.copy(selected = day ?: defaultDay(moved))
    }

    private fun inBounds(s: CalendarUiState, year: Int, month: Int): Boolean {
        val target = year * 12 + month
        // Months are counted as year * 12 + month, so December of year Y (Y*12+12) and January of
        // Y+1 (Y*12+13) are consecutive. The range spans 24 values, from January of today's year
        // to December of the next year.
        val hi = (s.today.year + 1) * 12 + 12
        return target in (s.today.year * 12 + 1)..hi
    }

    // The current month selects today. Any other month selects its first payment, or the 1st when
    // it has none.
    private fun defaultDay(s: CalendarUiState): LocalDate = if (s.year == s.today.year && s.month == s.today.monthValue) s.today else (CalendarModel.firstPaymentInMonth(s.days, s.year, s.month) ?: LocalDate.of(s.year, s.month, 1))
}
