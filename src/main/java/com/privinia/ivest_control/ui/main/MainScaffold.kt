package com.privinia.ivest_control.ui.main

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.privinia.ivest_control.data.repo.AccountRepository
import com.privinia.ivest_control.data.repo.DepositsRepository
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.data.repo.TradesRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.rememberBackdrop
import com.privinia.ivest_control.ui.profile.DeleteAccountDialog
import com.privinia.ivest_control.ui.profile.DeleteAccountViewModel
import com.privinia.ivest_control.ui.reminders.DepositReminders
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.portfolioColors

private const val ALL_TITLE = "Все счета"

/** Интервал обновления календаря — раз в час. */
private const val CALENDAR_REFRESH_MS = 60L * 60_000L

/** Интервал авто-обновления сводки портфелей. */
private const val AUTO_REFRESH_MS = 10L * 60_000L

@Composable
fun MainScaffold(
    vm: MainViewModel,
    market: MarketRepository,
    account: AccountRepository,
    trades: TradesRepository,
    deposits: DepositsRepository,
    settings: SettingsStore,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    animations: Boolean = true,
    onAnimations: (Boolean) -> Unit = {},
    launchRequests: LaunchRequests? = null,
    onSignedOut: (SignOut) -> Unit,
    onAccountDeleted: () -> Unit
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()

    // Ненулевое значение открывает диалог удаления аккаунта и входит в ключ его ViewModel.
    var deleteDialogKey by rememberSaveable { mutableIntStateOf(0) }

    // This fires once for each distinct signedOut value, and a null value does nothing.
    LaunchedEffect(state.signedOut) { state.signedOut?.let { onSignedOut(it) } }

    // Одна CalendarViewModel на весь MainScaffold, ключ привязан к экземпляру MainViewModel.
    val calKey = "calendar-${vm.hashCode()}"
    // The key includes this MainViewModel's hash, so the same instance gets back the same
    // CalendarViewModel across recompositions and configuration changes. A different MainViewModel
    // gets a fresh one. createSavedStateHandle works here because the factory lambda runs with the
    // ViewModel's creation extras.
    val calVm: CalendarViewModel = viewModel(key = calKey) {
        CalendarViewModel(market, settings, savedStateHandle = createSavedStateHandle())
    }
    val calState by calVm.state.collectAsStateWithLifecycle()
    // Calendar session errors go through MainViewModel, so sign-out handling stays in one place.
    // The effect is keyed on the error value, so the same error value only fires once.
    LaunchedEffect(calState.sessionError) { calState.sessionError?.let { vm.onSessionError(it) } }

    // Обновление сводки и календаря, пока приложение на экране.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle restarts this block each time the screen reaches STARTED and cancels it on
    // STOP. That means both refreshes run on every return to the foreground.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.refresh()
            calVm.refresh()
        }
    }

    // Ключ текущего экрана: вкладка или счёт, к которому относится открытый экран.
    val destination = backStack?.destination
    // A null destination (before the graph is set) counts as "all". The trades and deposits
    // screens map to their portfolio's key, so the top bar stays on that account.
    val bottomSelectionKey = when {
        destination == null -> "all"
        destination.hasRoute<CalendarRoute>() -> "calendar"
        destination.hasRoute<AnalyticsRoute>() -> "analytics"
        destination.hasRoute<SettingsRoute>() || destination.hasRoute<ProfileRoute>() -> "settings"
        destination.hasRoute<PortfoliosRoute>() -> "portfolios"
        // A non-null destination comes from a non-null back stack entry, so the !! here cannot
        // throw.
        destination.hasRoute<PortfolioRoute>() -> ScreenKey.portfolio(backStack!!.toRoute<PortfolioRoute>().id)
        destination.hasRoute<TradesRoute>() -> ScreenKey.portfolio(backStack!!.toRoute<TradesRoute>().id)
        destination.hasRoute<DepositsRoute>() -> ScreenKey.portfolio(backStack!!.toRoute<DepositsRoute>().id)
        else -> "all"
    }

    var selectedTopKey by rememberSaveable { mutableStateOf("all") }
    var colorEditMode by rememberSaveable { mutableStateOf(false) }
    var editingAccount by rememberSaveable { mutableStateOf<Long?>(null) }

    // Редактирование счёта закрывается, когда приходит подтверждение нового переименования.
    val renamedAt = remember { state.renameDone }
    LaunchedEffect(state.renameDone) {
        if (state.renameDone > renamedAt) editingAccount = null
    }

    val overviewParams = remember { mutableStateOf<Long?>(null) }
    val selection = remember { mutableStateOf(emptyList<Long>()) }

    // Выбранный счёт запоминается только для экранов портфелей.
    LaunchedEffect(bottomSelectionKey) {
        // Calendar, settings and analytics leave selectedTopKey untouched, so going back to
        // portfolios restores the last account.
        if (bottomSelectionKey != "calendar" && bottomSelectionKey != "settings" && bottomSelectionKey != "analytics") {
            selectedTopKey = bottomSelectionKey
        }
    }

    val context = LocalContext.current
    val allGroups = state.view.groups()
    val lang = I18n.lang
    // Напоминания о пополнениях пересчитываются при смене данных или языка.
    LaunchedEffect(allGroups, lang) {
        // While the groups are null, reminders keep their previous schedule.
        allGroups?.let { DepositReminders.update(context, DepositReminders.fromGroups(it)) }
    }

    // Checking the hierarchy also matches screens nested inside the tab, not only its start
    // destination.
    val inCalendar = destination?.hierarchy?.any { it.hasRoute<CalendarTab>() } == true
    val inSettings = destination?.hierarchy?.any { it.hasRoute<SettingsTab>() } == true

    var reportNonce by remember { mutableIntStateOf(0) }
    // A non-null list shows the account choice dialog, and null hides it.
    var showNoPortfolioDialog by remember { mutableStateOf<List<PortfolioInfo>?>(null) }

    // Запрошенный извне экран открывается в приложении, после чего запрос гасится.
    val screenFlow = launchRequests?.screen
    val screen = screenFlow?.collectAsStateWithLifecycle()?.value
    // Для сделки и отчёта ждём, пока станет известен список портфелей.
    val loaded = state.loadedOnce || state.view.portfolios.isNotEmpty()
    LaunchedEffect(screen, loaded) {
        if (screen == null) return@LaunchedEffect
        // Trade and report requests return early until the portfolios are known. The request stays
        // pending, and the effect runs again when loaded turns true. Every other request is
        // handled immediately.
        val sdelki = screen == "trade" || screen == "report"
        if (sdelki && !loaded) return@LaunchedEffect
        // The request is consumed before any navigation, so it is acted on at most once.
        launchRequests?.consume()

        when (screen) {
            "trade" -> {
                // Bank accounts are never offered as trade targets. With none left, a toast is
                // shown. With one, the trades screen opens directly. With several, the choice
                // dialog opens.
                val buyable = state.view.portfolios.filter { it.broker != "bank" }
                when (buyable.size) {
                    0 -> {
                        openTab(navController, PortfolioTab)
                        Toast.makeText(context, tr("Сначала добавьте портфель"), Toast.LENGTH_LONG).show()
                    }
                    1 -> {
                        openTab(navController, PortfolioTab)
                        // launchSingleTop keeps a second trades screen from stacking on top of one
                        // that is already open.
                        navController.navigate(TradesRoute(buyable[0].id, true)) { launchSingleTop = true }
                    }
                    else -> {
                        openTab(navController, PortfolioTab)
                        showNoPortfolioDialog = buyable
                    }
                }
            }
            "report" -> {
                openTab(navController, PortfolioTab)
                openPortfolioScreen(navController, "all")
                // The counter changes on every report request, even a repeated one, so MainTopBar
                // sees a new value each time.
                reportNonce++
            }
            "calendar" -> {
                openTab(navController, CalendarTab)
            }
            "analytics" -> {
                openTab(navController, AnalyticsTab)
            }
            "all" -> {
                openTab(navController, PortfolioTab)
                openPortfolioScreen(navController, "all")
            }
            else -> {}
        }
    }

    val inAnalytics = destination?.hierarchy?.any { it.hasRoute<AnalyticsTab>() } == true
    val backdrop = rememberBackdrop()

    Scaffold(
        topBar = {
            MainTopBar(
                inCalendar = inCalendar,
                inSettings = inSettings,
                inAnalytics = inAnalytics,
                destination = destination,
                nav = navController,
                colorEditMode = colorEditMode,
                onColorEditMode = { colorEditMode = it },
                vm = vm,
                editingAccount = editingAccount,
                onEditAccount = { editingAccount = it },
                portfolioKey = selectedTopKey,
                market = market,
                state = state,
                reportNonce = reportNonce
            )
        },
        bottomBar = {
            MainBottomBar(
                backdrop = backdrop,
                inCalendar = inCalendar,
                inSettings = inSettings,
                inAnalytics = inAnalytics,
                nav = navController
            )
        },
        containerColor = InvestTheme.colors.bg
    ) { padding ->
        MainContent(
            padding = padding,
            vm = vm,
            nav = navController,
            colorEditMode = colorEditMode,
            onColorEditMode = { colorEditMode = it },
            calendarState = calState,
            state = state,
            overviewParams = overviewParams,
            trades = trades,
            selection = selection,
            editingAccount = editingAccount,
            onEditAccount = { editingAccount = it },
            market = market,
            backdrop = backdrop,
            onAnimations = onAnimations,
            deposits = deposits,
            settings = settings,
            dark = dark,
            onDarkChange = onDarkChange,
            language = language,
            onLanguage = onLanguage,
            animations = animations,
            onDeleteAccount = { deleteDialogKey++ },
            calendar = calVm
        )
    }

    // Zero hides the dialog. Each opening raises the counter, so the key "delete-account-N" gives
    // a fresh DeleteAccountViewModel with no state from a previous attempt. The key is saveable,
    // so an open dialog keeps its ViewModel across configuration changes.
    if (deleteDialogKey > 0) {
        val deleteVm: DeleteAccountViewModel = viewModel(key = "delete-account-$deleteDialogKey") {
            DeleteAccountViewModel(account, settings)
        }
        DeleteAccountDialog(
            vm = deleteVm,
            email = state.user.email,
            onDismiss = { deleteDialogKey = 0 },
            onDeleted = {
                deleteDialogKey = 0
                onAccountDeleted()
            }
        )
    }

    // Выбор счёта для новой сделки, когда подходящих счетов несколько.
    showNoPortfolioDialog?.let { buyable ->
        val colors = portfolioColors(state.view.portfolios, state.colorChoices)
        // There is no confirm button, because tapping a row both chooses the account and closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { showNoPortfolioDialog = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showNoPortfolioDialog = null }) { Text(tr("Отмена")) }
            },
            title = { Text(tr("На какой счёт покупаем?")) },
            text = {
                Column {
                    buyable.forEach { portfolio ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable {
                                    // The dialog is cleared before navigating, so it does not stay
                                    // over the trades screen.
                                    showNoPortfolioDialog = null
                                    navController.navigate(TradesRoute(portfolio.id, true)) { launchSingleTop = true }
                                }
                                .padding(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Gray is used for a portfolio whose name has no entry in the color
                            // map.
                            ColorDot(colors[portfolio.name] ?: Color.Gray)
                            Text(portfolio.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        )
    }

    // Visibility is driven by MainViewModel state, and dismissing the dialog counts as cancelling.
    if (state.confirmLogout) {
        AlertDialog(
            onDismissRequest = vm::cancelLogout,
            confirmButton = { TextButton(onClick = { vm.confirmLogout() }) { Text(tr("Выйти")) } },
            dismissButton = { TextButton(onClick = { vm.cancelLogout() }) { Text(tr("Отмена")) } },
            title = { Text(tr("Выход")) },
            text = { Text(tr("Выйти из аккаунта?")) }
        )
    }
}
