/*
 * Runs the screen shown after sign-in. All state is one MutableStateFlow of MainUiState, and every
 * public action changes it through update while repository and settings calls run in
 * viewModelScope. The constructor restores the period and the collapsed groups from
 * SavedStateHandle. init then starts independent loads (a settings snapshot, observers for colors
 * and hide-money, portfolios, brokers, logos) and the first overview. loadOverview is the hub:
 * portfolio actions, token connection, renaming and manual refresh all end by calling it, and
 * overviewLoading plus pending merge calls that arrive while a request is running.
 */
package com.privinia.ivest_control.ui.main

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.format.DisplayCurrency
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.overview.ServerView
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import com.privinia.ivest_control.domain.validation.InputError
import com.privinia.ivest_control.domain.validation.cleanToken
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Minimum gap between manual refreshes, measured in clockMs units; a second tap within 5 000 ms is
 * dropped silently.
 */
const val REFRESH_COOLDOWN_MS = 5_000L

/**
 * Экран после входа: автоматически грузит обзорку, список портфелей, брокеров
 * и логотипы. Период и свёрнутые группы хранятся в SavedStateHandle
 * (переживают пересоздание). Пока идёт запрос обзорки, новый не запускается.
 */
class MainViewModel(
    user: UserDto,
    private val repo: MarketRepository,
    private val settings: SettingsStore,
    private val now: () -> LocalTime = { LocalTime.now() },
    private val saved: SavedStateHandle,
    /** Монотонные часы для троттлинга повторного обновления. */
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Колбэк на успешно полученной обзорке: данные и выбранные цвета портфелей. */
    private val onOverview: (OverviewDto, Map<Long, String>) -> Unit = { _, _ -> },
) : ViewModel() {

    // Collapsed groups are stored as flat "screen|group" strings, split at the first "|" and
    // regrouped per screen, so ["a|x","a|y","b|z"] becomes {a={x,y}, b={z}}. A missing or unknown
    // period key falls back to ALL.
    private val _state = MutableStateFlow(
        MainUiState(
            user = user,
            period = saved.get<String>(KEY_PERIOD)?.let { k -> Period.entries.find { it.key == k } } ?: Period.ALL,
            collapsed = (saved.get<List<String>>(KEY_COLLAPSED) ?: emptyList())
                .map { it.substringBefore("|") to it.substringAfter("|") }
                .groupBy({ it.first }, { it.second })
                .mapValues { it.value.toSet() },
        ),
    )
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    /** Пока идёт запрос, новые сигналы обновления не плодятся, а копятся здесь. */
    private var pending: Boolean? = null
    // Null until the first manual refresh, so the first refresh() call is never throttled.
    private var lastRefreshAt: Long? = null
    // Starts at 0, so with System.currentTimeMillis() as nowMs the first togglePrivacy passes the
    // 400 ms check.
    private var privacySwitchedAt: Long = 0L
    // Counts automatic overview retries in a row and is reset only on success. After two retries
    // are used, later fast failures get no retry until an overview succeeds.
    private var retries = 0

    // These launches run concurrently and may finish in any order; each one writes only its own
    // fields through update. loadOverview runs synchronously last, so overviewLoading is already
    // true when the constructor returns.
    init {
        viewModelScope.launch {
            // One-time snapshot for sort, currency and hidden; later color and hide-money changes
            // arrive through the observers below.
            val s = settings.current()
            val (column, desc) = parseSort(s.positionsSort)
            _state.update {
                it.copy(
                    hidden = s.hideMoney, sortColumn = column, sortDescending = desc,
                    colorChoices = colorChoices(s.portfolioColors), currency = DisplayCurrency.of(s.displayCurrency),
                )
            }
        }
        viewModelScope.launch {
            // distinctUntilChanged skips settings emissions where only other fields changed, so
            // colorChoices is rebuilt only when the color map itself differs.
            settings.settings.map { s -> s.portfolioColors }.distinctUntilChanged().collect { colors ->
                _state.update { it.copy(colorChoices = colorChoices(colors)) }
            }
        }
        viewModelScope.launch { loadPortfolios() }
        viewModelScope.launch {
            // «Скрыть суммы», изменённое вне экрана (виджет), сразу доходит до состояния.
            settings.settings.hideMoneyFlow().collect(HiddenStateCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            // Каталог брокеров; при ошибке экран работает без него.
            runCatching { repo.brokers() }.onSuccess { b -> _state.update { it.copy(brokers = b) } }
        }
        viewModelScope.launch {
            // Логотипы эмитентов — независимо от обзорки.
            runCatching { repo.tickerLogos(Brands.allTickers) }
                .onSuccess { u -> _state.update { it.copy(brandLogos = u) } }
        }
        loadOverview()
    }

    private suspend fun loadPortfolios() {
        // CancellationException is rethrown before the general Exception catch so that scope
        // cancellation is not swallowed. An ApiError that is not session expiry is ignored, like
        // any other failure.
        try {
            val list = repo.portfolios()
            // Если обзорка уже пришла, её данные свежее — список не трогаем.
            _state.update { if (it.loadedOnce) it else it.copy(view = ServerView(portfolios = list)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            sessionExpired(e)
        } catch (e: Exception) {
            // Без списка портфелей экран всё равно работает.
        }
    }

    private companion object {
        const val KEY_PERIOD = "period"
        const val KEY_COLLAPSED = "collapsed"
        /**
         * With RETRIES_MAX 2 and a 1500 ms delay, a failing overview is attempted at most three
         * times in a row, each attempt at least 1.5 s after the last.
         */
        const val RETRY_DELAY_MS = 1500L
        const val RETRIES_MAX = 2

        /** Повтор только для сбоев, случившихся быстрее этого порога. */
        const val RETRY_IF_FASTER_MS = 5_000L
        const val PRIVACY_COOLDOWN_MS = 400L // защита от двойного нажатия

        /** Период обзорки, запрашиваемый у сервера. */
        const val SERVER_PERIOD = "day"

        /**
         * 24-hour time of the last successful overview, for example 14:05:09, stored in updatedAt.
         */
        val HHMMSS = DateTimeFormatter.ofPattern("HH:mm:ss")

        /** "колонка,asc|desc" → колонка (0..7 или null) и признак убывания. */
        fun parseSort(raw: String): Pair<Int?, Boolean> {
            val parts = raw.split(",")
            // A missing, non-numeric or out-of-range column gives (null, true). Otherwise any
            // second part other than "asc" means descending: "3,asc" → (3,false), "3" → (3,true),
            // "9,asc" → (null,true).
            val column = parts.getOrNull(0)?.toIntOrNull()?.takeIf { it in 0..7 } ?: return null to true
            return column to (parts.getOrNull(1) != "asc")
        }
    }

    /**
     * @param refresh true — просить сервер обновить данные, а не отдать кэш.
     */
    fun loadOverview(refresh: Boolean = false) {
        // While a request is running, the call is only recorded: pending becomes true if any
        // merged call asked for refresh, otherwise false. For example, loadOverview() and then
        // loadOverview(true) during one request leave pending = true.
        if (_state.value.overviewLoading) {
            pending = pending == true || refresh
            return
        }
        // Set before the launch, so a second call made right after this one already sees it and is
        // merged.
        _state.update { it.copy(overviewLoading = true) }
        viewModelScope.launch {
            // nanoTime: «быстрый сбой» — по длительности самого запроса, смена часов не влияет.
            val started = System.nanoTime()
            // Set when this request hands over to a retried load, which then owns overviewLoading.
            var retried = false
            try {
                // SERVER_PERIOD is fixed; the Period chosen through setPeriod is not sent and only
                // changes state.
                val dto = repo.overview(period = SERVER_PERIOD, refresh = refresh)
                retries = 0 // успешный круг снова разрешает повторы при следующем сбое
                val fresh = ServerView(overview = dto)
                // New totals replace old ones per label, and old labels survive only if the fresh
                // labels still contain them. Example: old {A=1,B=2,C=3}, fresh totals {A=5},
                // labels {A,C} → {A=5,C=3}.
                _state.update { s ->
                    val labels = fresh.labels().toSet()
                    // Итоги дописываем поверх прежних и оставляем только для актуальных вкладок.
                    val totals = (s.totals + fresh.totals())
                        .filterKeys { it in labels }
                    s.copy(
                        view = fresh, totals = totals, loadedOnce = true,
                        serverError = null, positionsError = null, updatedAt = now().format(HHMMSS),
                    )
                }
                // The callback gets colorChoices as read after the update. Catching Throwable
                // means a failing callback still lets finally clear overviewLoading and lets
                // pending be processed.
                try {
                    onOverview(dto, _state.value.colorChoices)
                } catch (e: Throwable) {
                    // сбой колбэка не должен мешать показу обзорки
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Session expiry ends the coroutine. finally still clears overviewLoading, but the
                // pending block after it is skipped.
                if (e is ApiError && sessionExpired(e)) return@launch
                // Elapsed milliseconds of this request: a failure after 1 200 ms counts as fast,
                // one after 6 000 ms does not.
                val fast = (System.nanoTime() - started) / 1_000_000 < RETRY_IF_FASTER_MS
                if ((e !is ApiError || e.isTransient) && fast && retries < RETRIES_MAX) {
                    retries++
                    _state.update { it.copy(overviewLoading = false) }
                    delay(RETRY_DELAY_MS)
                    retried = true
                    loadOverview(refresh)
                    return@launch
                }
                // Shows the ApiError detail when it is present; every other exception gets the
                // fixed text.
                val detail = (e as? ApiError)?.detail ?: "На сервере произошла ошибка. Попробуйте ещё раз позже"
                // positionsError is set only if no overview has ever loaded, so a failed reload
                // keeps the previous positions visible.
                _state.update { before ->
                    before.copy(
                        serverError = tr("Нет данных с сервера — {0}", detail),
                        positionsError = if (before.loadedOnce) before.positionsError
                        else "Позиции не загружены",
                    )
                }
            } finally {
                if (!retried) _state.update { it.copy(overviewLoading = false) }
            }
            // Отложенный сигнал превращается в запрос.
            pending?.let {
                pending = null
                // Replays one merged call. A pending refresh is dropped when this request already
                // refreshed: this=true,pending=true → nothing; this=false,pending=true → refresh;
                // this=true,pending=false → plain load.
                if (!refresh || !it) loadOverview(refresh = it)
            }
        }
    }

    /** Ручное обновление; локальный кулдаун 5 с против повторных нажатий. */
    fun refresh() {
        // Example: last=10 000, now=13 000 → ignored; now=15 000 → runs. The timestamp is stored
        // even if the load only ends up in pending.
        val now = clockMs()
        val last = lastRefreshAt
        if (last != null && now - last < REFRESH_COOLDOWN_MS) return
        lastRefreshAt = now
        loadOverview(refresh = true)
    }

    fun setPeriod(period: Period) {
        _state.update { it.copy(period = period) }
        // Saved by its key so the constructor can restore it; no request is made.
        saved.set(KEY_PERIOD, period.key)
    }

    fun dismissServerError() {
        _state.update { it.copy(serverError = null) }
    }

    /** Переключение валюты отображения по кругу среди доступных. */
    fun cycleCurrency() {
        val cur = _state.value
        // The choices come from the rates in the current view, and with fewer than two nothing
        // changes. The cycle wraps: with [A,B,C] and C current, the next is A. If the current
        // currency is missing from the list, indexOf gives -1 and the first entry is chosen.
        val available = DisplayCurrency.available(cur.view.rates())
        if (available.size < 2) return
        val next = available[(available.indexOf(cur.fx.currency) + 1) % available.size]
        _state.update { it.copy(currency = next) }
        viewModelScope.launch {
            settings.update { it.copy(displayCurrency = next.code) }
        }
    }

    fun togglePrivacy(nowMs: Long = System.currentTimeMillis()) {
        // Toggles within 400 ms of the last accepted one are ignored.
        if (nowMs - privacySwitchedAt < PRIVACY_COOLDOWN_MS) return
        privacySwitchedAt = nowMs
        // The value is computed before the update and mirrored to settings. When the hide-money
        // collector later receives the same value, its equality check leaves the state alone.
        val hidden = !_state.value.hidden
        _state.update { it.copy(hidden = hidden) }
        viewModelScope.launch { settings.update { s -> s.copy(hideMoney = hidden) } }
    }

    /** Тап по той же колонке разворачивает порядок; по другой — убывание, кроме колонки 0. */
    fun sortBy(column: Int) {
        val cur = _state.value
        // With no saved column, 5 counts as the current one. The same column flips direction; a
        // different column starts descending, except column 0, which starts ascending. Example:
        // sortColumn null and sortDescending true, tap 5 → ascending.
        val desc = if (column == (cur.sortColumn ?: 5)) !cur.sortDescending else column != 0
        _state.update { it.copy(sortColumn = column, sortDescending = desc) }
        // Saved in the same "column,asc|desc" format that parseSort reads.
        viewModelScope.launch { settings.update { s -> s.copy(positionsSort = "$column,${if (desc) "desc" else "asc"}") } }
    }

    fun toggleGroup(screen: String, group: String) {
        _state.update { s ->
            val groups = s.collapsed[screen].orEmpty()
            s.copy(collapsed = s.collapsed + (screen to if (group in groups) groups - group else groups + group))
        }
        // Flattened back into the "screen|group" strings that the constructor splits, and saved
        // after every toggle.
        saved.set(KEY_COLLAPSED, ArrayList(_state.value.collapsed.flatMap { (screen, groups) -> groups.map { "$screen|$it" } }))
    }

    fun onPortfolioCreated(p: PortfolioDto) {
        // The portfolio appears at once; the refresh-mode overview then replaces the whole view.
        _state.update { it.copy(view = it.view.withPortfolio(p)) }
        loadOverview(refresh = true)
    }

    fun askDelete(id: Long) {
        // Null when the id is not in the current view, so no dialog is shown.
        _state.update { it.copy(deleteAsk = it.view.portfolios.find { p -> p.id == id }) }
    }

    fun cancelDelete() {
        _state.update { it.copy(deleteAsk = null) }
    }

    fun dismissPortfolioError() {
        _state.update { it.copy(portfolioError = null) }
    }

    fun deleteConfirmed() {
        // Acts only after askDelete has found a portfolio. The dialog is cleared and busy is set
        // before the async work starts.
        val target = _state.value.deleteAsk ?: return
        _state.update { it.copy(deleteAsk = null, portfolioBusy = true) }
        portfolioAction {
            repo.deletePortfolio(target.id)
            // Runs only after the server deletion succeeds; if deletePortfolio throws, the stored
            // color stays.
            settings.update { s -> s.copy(portfolioColors = s.portfolioColors - colorKey(target.id)) }
            _state.update { it.copy(colorChoices = it.colorChoices - target.id) }
        }
    }

    fun askForgetToken(id: Long) {
        _state.update { it.copy(forgetAsk = it.view.portfolios.find { p -> p.id == id }) }
    }

    fun cancelForgetToken() {
        _state.update { it.copy(forgetAsk = null) }
    }

    /** Отвязка токена от счёта; [copyPositions] — сохранить ли позиции. */
    fun forgetTokenConfirmed(copyPositions: Boolean) {
        val target = _state.value.forgetAsk ?: return
        _state.update { it.copy(forgetAsk = null, portfolioBusy = true) }
        portfolioAction {
            forgetTokenConfirmed(copyPositions, target)
            // The plain loadOverview that portfolioAction runs afterwards finds overviewLoading
            // set and is recorded in pending.
            loadOverview(refresh = true)
        }
    }

    private suspend fun forgetTokenConfirmed(copyPositions: Boolean, info: PortfolioInfo) {
        if (copyPositions) {
            // runCatching drops any failure to copy trades, so deleteToken runs either way; a
            // failure in deleteToken goes on to portfolioAction.
            runCatching { repo.tradesFromPositions(info.id) }
            // Ошибку переноса сделок из позиций игнорируем: токен удаляется в любом случае.
        }
        repo.deleteToken(info.id)
    }

    /** ▲/▼: новый порядок применяется сразу, затем сохраняется на сервере. */
    fun move(id: Long, up: Boolean) {
        val current = _state.value.view.portfolios.map { it.id }.toMutableList()
        val from = current.indexOf(id)
        val to = if (up) from - 1 else from + 1
        // Returns if the id is missing, is already at the edge, or another portfolio action is
        // running. Example: ids [7,3,9] and move(3, up=true) give from 1, to 0, so the order
        // becomes [3,7,9].
        if (from < 0 || to !in current.indices || _state.value.portfolioBusy) return
        Collections.swap(current, from, to)
        _state.update {
            val byId = it.view.portfolios.associateBy(PortfolioInfo::id)
            val reordered = current.mapNotNull(byId::get)
            it.copy(view = it.view.reordered(reordered), portfolioBusy = true)
        }
        // The reordered view is shown before the server calls. The closing overview reload in
        // portfolioAction then replaces it with what the server returns.
        portfolioAction { move(current) }
    }

    private suspend fun move(list: List<Long>) {
        // Sends 1-based positions one by one, in order, and the first failure stops the rest:
        // [3,7,9] → 3→1, 7→2, 9→3.
        list.forEachIndexed { i, id -> repo.setPortfolioSort(id, i + 1) }
    }

    /**
     * Общий хвост для действий над счётом: снимает занятость, показывает ошибку и перечитывает
     * обзорку (удалённый счёт уходит с экрана).
     */
    private fun portfolioAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors other than session expiry go to portfolioError. The reload below still
                // runs after any non-cancellation error, session expiry included.
                if (e !is ApiError || !sessionExpired(e)) {
                    _state.update { it.copy(portfolioError = (e as? ApiError)?.detail ?: "На сервере произошла ошибка. Попробуйте ещё раз позже") }
                }
            } finally {
                // Действие завершено при любом исходе: снимаем флаг выполнения.
                _state.update { it.copy(portfolioBusy = false) }
            }
            loadOverview()
        }
    }

    /** Подключение токена к счёту; ошибка показывается в меню рядом с полем ввода. */
    fun connectToken(id: Long, broker: String, rawToken: String, dropTrades: Boolean) {
        // Shares renameBusy and renameError with renaming, and a call made while busy is ignored.
        // cleanToken runs synchronously; its InputError message is shown without any request being
        // made.
        if (_state.value.renameBusy) return
        val token = try {
            cleanToken(rawToken, broker)
        } catch (e: InputError) {
            _state.update { it.copy(renameError = e.message) }
            return
        }
        _state.update { it.copy(renameBusy = true, renameError = null) }
        viewModelScope.launch {
            try {
                repo.connectToken(id, broker, token, dropTrades)
                // renameDone is a counter, so each success produces a new value even after earlier
                // ones.
                _state.update { it.copy(renameBusy = false, renameDone = it.renameDone + 1) }
                loadOverview(refresh = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is ApiError && sessionExpired(e)) return@launch
                _state.update {
                    it.copy(
                        renameBusy = false,
                        renameError = if (e is ApiError) e.detail else "На сервере произошла ошибка. Попробуйте ещё раз позже",
                    )
                }
            }
        }
    }

    fun renamePortfolio(id: Long, name: String) {
        // A blank name is rejected without any message.
        if (_state.value.renameBusy || name.isBlank()) return
        _state.update { it.copy(renameBusy = true, renameError = null) }
        viewModelScope.launch {
            try {
                repo.renamePortfolio(id, name)
                _state.update { it.copy(renameBusy = false, renameDone = it.renameDone + 1) }
                loadOverview() // новое имя сразу попадает в карточки
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is ApiError && sessionExpired(e)) return@launch
                _state.update {
                    it.copy(
                        renameBusy = false,
                        renameError = if (e is ApiError) e.detail else "На сервере произошла ошибка. Попробуйте ещё раз позже",
                    )
                }
            }
        }
    }

    /** Скрыть инлайн-ошибку переименования в меню. */
    fun dismissRenameError() {
        _state.update { it.copy(renameError = null) }
    }

    /** Выбор цвета — сразу в локальное состояние и в DataStore. */
    fun setColor(id: Long, color: PortfolioColor) {
        _state.update { it.copy(colorChoices = it.colorChoices + (id to color.key)) }
        viewModelScope.launch {
            settings.update { s -> s.copy(portfolioColors = s.portfolioColors + (colorKey(id) to color.key)) }
        }
    }

    /** Цвета хранятся отдельно для каждого сервера: id счетов разных серверов могут совпадать. */
    private fun colorKey(id: Long) = "${repo.serverUrl}|$id"

    private fun colorChoices(saved: Map<String, String>): Map<Long, String> {
        // Keeps only keys that start with this server's "url|" and whose remainder parses as a
        // Long. With url U, {"U|5"=c1, "V|5"=c2, "U|x"=c3} → {5=c1}.
        val prefix = "${repo.serverUrl}|"
        return saved.entries
            .mapNotNull { (key, value) ->
                if (!key.startsWith(prefix)) return@mapNotNull null
                key.removePrefix(prefix).toLongOrNull()?.let { it to value }
            }
            .toMap()
    }

    fun onSessionError(e: ApiError) {
        // The returned Boolean is discarded, so an error that is not session expiry has no effect
        // here.
        sessionExpired(e)
    }

    /** Истёкшая сессия уводит на вход; false — ошибку обрабатывает вызывающий. */
    private fun sessionExpired(e: ApiError): Boolean {
        // signedOut is set only while it is null, so an earlier LOGGED_OUT or SESSION_EXPIRED is
        // kept. The function still returns true for every session-expiry error.
        if (!e.isSessionExpired()) return false
        _state.update { current ->
            when (current.signedOut) {
                null -> current.copy(signedOut = SignOut.SESSION_EXPIRED)
                else -> current
            }
        }
        return true
    }

    fun askLogout() {
        _state.update { it.copy(confirmLogout = true) }
    }

    fun cancelLogout() {
        _state.update { it.copy(confirmLogout = false) }
    }

    /** Выход: экран уходит на вход и при неудачном запросе к серверу. */
    fun logout() {
        _state.update { it.copy(confirmLogout = false) }
        viewModelScope.launch {
            try {
                repo.logout()
            } finally {
                // Runs whether or not repo.logout throws, and unlike sessionExpired it overwrites
                // any earlier signedOut value.
                _state.update { it.copy(signedOut = SignOut.LOGGED_OUT) }
            }
        }
    }

    /**
     * Коллектор настройки «Скрыть суммы»: при смене значения обновляет
     * [MainUiState.hidden] в состоянии [MainViewModel].
     */
    class HiddenStateCollector(
        private val viewModel: MainViewModel,
    ) : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            // This nested class reaches the outer class's private _state; it writes only when the
            // value differs.
            viewModel._state.update { current ->
                if (current.hidden != value) current.copy(hidden = value) else current
            }
        }
    }
}
