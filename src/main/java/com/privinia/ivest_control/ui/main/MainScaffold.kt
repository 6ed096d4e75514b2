/*
 * Builds the signed-in main screen. MainScaffold collects MainViewModel state and one shared
 * CalendarViewModel, refreshes both while the app is started, and turns external launch requests
 * into navigation. It then renders a Scaffold with a top bar, a frosted bottom bar and NavHost
 * content. MainScaffold holds the cross-screen state (selected account key, add sheet, edited
 * account, selected position, report nonce) and passes it down as values and setter lambdas. The
 * top bar goes MainTopBar → MainScaffoldContent → TopBar; the content goes MainContent (sheets and
 * dialogs over any screen) → mainContent (the NavHost). openTab and openPortfolioScreen do all tab
 * and account switching.
 */
package com.privinia.ivest_control.ui.main

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.repo.AccountRepository
import com.privinia.ivest_control.data.repo.DepositsRepository
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.data.repo.TradesRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.calendar.CalendarModel
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import com.privinia.ivest_control.ui.analytics.AnalyticsScreen
import com.privinia.ivest_control.ui.calendar.CalendarScreen
import com.privinia.ivest_control.ui.calendar.CalendarUiState
import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import com.privinia.ivest_control.ui.components.Backdrop
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.components.backdropSource
import com.privinia.ivest_control.ui.components.frostedGlass
import com.privinia.ivest_control.ui.components.rememberBackdrop
import com.privinia.ivest_control.ui.components.softBottomBlur
import com.privinia.ivest_control.ui.login.privacyUrl
import com.privinia.ivest_control.ui.portfolio.AccountScreen
import com.privinia.ivest_control.ui.portfolio.AddPortfolioSheet
import com.privinia.ivest_control.ui.portfolio.AddPortfolioViewModel
import com.privinia.ivest_control.ui.portfolio.AllAccountsScreen
import com.privinia.ivest_control.ui.portfolio.BankScreen
import com.privinia.ivest_control.ui.portfolio.DepositFormScreen
import com.privinia.ivest_control.ui.portfolio.DepositsViewModel
import com.privinia.ivest_control.ui.portfolio.EditAccountSheet
import com.privinia.ivest_control.ui.portfolio.EditPositionSheet
import com.privinia.ivest_control.ui.portfolio.LocalBondCoupons
import com.privinia.ivest_control.ui.portfolio.LocalBottomInset
import com.privinia.ivest_control.ui.portfolio.PortfolioActions
import com.privinia.ivest_control.ui.portfolio.PortfolioDialogs
import com.privinia.ivest_control.ui.portfolio.PortfoliosActions
import com.privinia.ivest_control.ui.portfolio.PortfoliosScreen
import com.privinia.ivest_control.ui.portfolio.TradesScreen
import com.privinia.ivest_control.ui.portfolio.TradesViewModel
import com.privinia.ivest_control.ui.profile.DeleteAccountDialog
import com.privinia.ivest_control.ui.profile.DeleteAccountViewModel
import com.privinia.ivest_control.ui.reminders.DepositReminders
import com.privinia.ivest_control.ui.settings.ProfileScreen
import com.privinia.ivest_control.ui.settings.SettingsScreen
import com.privinia.ivest_control.ui.settings.ShareReportButton
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.portfolioColors
import java.util.UUID

/**
 * Translation key for the all-accounts label. tr resolves it in the dropdown's first item and in
 * the bottom bar's portfolio tab.
 */
private const val ALL_TITLE = "Все счета"

/** Интервал обновления календаря — раз в час. */
private const val CALENDAR_REFRESH_MS = 60L * 60_000L

/** Интервал авто-обновления сводки портфелей. */
private const val AUTO_REFRESH_MS = 10L * 60_000L

/**
 * Sign-out and account deletion are reported upward through onSignedOut and onAccountDeleted. When
 * launchRequests is null, no external screen request is ever handled.
 */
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
    // Collection pauses while the lifecycle is below STARTED. This one value feeds the bars, the
    // dialogs and every screen below.
    val state by vm.state.collectAsStateWithLifecycle()
    // The single controller is shared by the top bar, the bottom bar, the launch-request handler
    // and the NavHost.
    val navController = rememberNavController()
    // This is null until the NavHost has set its graph. A null destination below is then treated
    // as "all".
    val backStack by navController.currentBackStackEntryAsState()

    // Номер открытия диалога удаления аккаунта входит в ключ его ViewModel; диалог виден, пока deleteDialogOpen.
    var deleteDialogKey by rememberSaveable { mutableIntStateOf(0) }
    var deleteDialogOpen by rememberSaveable { mutableStateOf(false) }

    // Reruns only when signedOut changes. A non-null value is forwarded once per distinct value,
    // and null is ignored.
    LaunchedEffect(state.signedOut) { state.signedOut?.let { onSignedOut(it) } }

    // Одна CalendarViewModel на весь MainScaffold, ключ привязан к экземпляру MainViewModel.
    val calKey = "calendar-${vm.hashCode()}"
    // The initializer runs only when the current ViewModelStoreOwner has no instance for calKey.
    // createSavedStateHandle reads the CreationExtras the lambda receives. A different
    // MainViewModel instance gives a different hash, so it gets its own calendar model.
    val calVm: CalendarViewModel = viewModel(key = calKey) {
        CalendarViewModel(market, settings, saved = createSavedStateHandle())
    }
    // The same calendar state is also passed to MainContent for the bond-coupon lookup.
    val calState by calVm.state.collectAsStateWithLifecycle()
    // Calendar session errors go to MainViewModel. Because the effect is keyed on the error, the
    // same error value is not forwarded twice in a row.
    LaunchedEffect(calState.sessionError) { calState.sessionError?.let { vm.onSessionError(it) } }

    // Обновление сводки и календаря, пока приложение на экране.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle starts the block each time the lifecycle reaches STARTED and cancels it on
    // STOPPED. Returning to the app therefore refreshes at once and restarts the schedule.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // One immediate refresh of both models happens before the timed loop takes over.
            vm.refresh()
            calVm.refresh()
            // Дальше — по расписанию, пока экран не остановлен.
            overviewRefreshLoop(vm, calVm, AUTO_REFRESH_MS, CALENDAR_REFRESH_MS)
        }
    }

    // Ключ текущего экрана: вкладка или счёт, к которому относится открытый экран.
    val destination = backStack?.destination
    // The first matching branch wins, so Settings and Profile both map to "settings".
    // Account-scoped routes all map to the same account key: for example, TradesRoute(id = 7),
    // DepositsRoute(7) and PortfolioRoute(7) all give ScreenKey.portfolio(7).
    val bottomSelectionKey = when {
        destination == null -> "all"
        destination.hasRoute<CalendarRoute>() -> "calendar"
        destination.hasRoute<AnalyticsRoute>() -> "analytics"
        destination.hasRoute<SettingsRoute>() || destination.hasRoute<ProfileRoute>() -> "settings"
        destination.hasRoute<PortfoliosRoute>() -> "portfolios"
        // destination was read from backStack, so backStack is non-null here. toRoute rebuilds the
        // route arguments from the entry.
        destination.hasRoute<PortfolioRoute>() -> ScreenKey.portfolio(backStack!!.toRoute<PortfolioRoute>().id)
        destination.hasRoute<TradesRoute>() -> ScreenKey.portfolio(backStack!!.toRoute<TradesRoute>().id)
        destination.hasRoute<DepositsRoute>() -> ScreenKey.portfolio(backStack!!.toRoute<DepositsRoute>().id)
        else -> "all"
    }

    // This is the account key the top bar shows. It starts at "all" and only the effect below
    // changes it, so it survives rotation and process restore.
    var selectedTopKey by rememberSaveable { mutableStateOf("all") }
    // This is saveable, so an open add-portfolio sheet reopens after a configuration change.
    var addSheetOpen by rememberSaveable { mutableStateOf(false) }
    // Holds the id of the portfolio whose edit sheet is open, or null when no sheet is open.
    var editingAccount by rememberSaveable { mutableStateOf<Long?>(null) }

    // Редактирование счёта закрывается, когда приходит подтверждение нового переименования.
    val renamedAt = remember { state.renameDone }
    LaunchedEffect(state.renameDone) {
        if (state.renameDone > renamedAt) editingAccount = null
    }

    // Holds the portfolio id paired with the row whose edit sheet is open. This uses plain
    // remember, so it is lost on configuration change.
    val selectedPosition = remember { mutableStateOf<Pair<Long, PositionRow>?>(null) }
    // Holds the account names offered in the position sheet's account choice. handleRowSelected
    // fills it, and the sheet's onDone clears it.
    val selection = remember { mutableStateOf(emptyList<String>()) }

    // Выбранный счёт запоминается только для экранов портфелей.
    LaunchedEffect(bottomSelectionKey) {
        // The non-portfolio tabs leave the last account key in place. For example, going from
        // account 7 to Calendar and back still shows account 7 in the selector.
        if (bottomSelectionKey != "calendar" && bottomSelectionKey != "settings" && bottomSelectionKey != "analytics") {
            selectedTopKey = bottomSelectionKey
        }
    }

    val context = LocalContext.current
    // This may be null before data arrives. It also serves as an effect key, so reminders are
    // rescheduled on each new groups value.
    val allGroups = state.view.groups()
    val lang = I18n.lang
    // Напоминания о пополнениях пересчитываются при смене данных или языка.
    LaunchedEffect(allGroups, lang) {
        // Reminders are rebuilt from the current groups. A null groups value skips the update and
        // leaves the earlier reminders in place.
        allGroups?.let { DepositReminders.update(context, DepositReminders.fromGroups(it)) }
    }

    // hierarchy includes the parent graphs, so any destination nested in the CalendarTab subgraph
    // counts as the calendar tab.
    val inCalendar = destination?.hierarchy?.any { it.hasRoute<CalendarTab>() } == true
    val inSettings = destination?.hierarchy?.any { it.hasRoute<SettingsTab>() } == true

    // Raised by a "report" launch request. The top bar turns each new value into one opening of
    // the report menu.
    var reportNonce by remember { mutableIntStateOf(0) }
    // When this is non-null, the account picker dialog below is shown with these choices.
    var tradePortfolioChoices by remember { mutableStateOf<List<PortfolioInfo>?>(null) }

    // Запрошенный извне экран открывается в приложении, после чего запрос гасится.
    val screenFlow = launchRequests?.screen
    // With no launchRequests, screen stays null and the effect below returns at once.
    val screen = screenFlow?.collectAsStateWithLifecycle()?.value
    // Для сделки и отчёта ждём, пока станет известен список портфелей.
    val loaded = state.loadedOnce || state.view.portfolios.isNotEmpty()
    // A "trade" or "report" request that arrives before loading returns early without consuming
    // the request. The change of loaded then reruns the effect, and the request is handled.
    LaunchedEffect(screen, loaded) {
        if (screen == null) return@LaunchedEffect
        val needsPortfolios = screen == "trade" || screen == "report"
        if (needsPortfolios && !loaded) return@LaunchedEffect
        // The request is consumed only once it is about to be handled, so a deferred request stays
        // pending.
        launchRequests?.consume()

        when (screen) {
            "trade" -> {
                // Bank portfolios are excluded from buying. Only the remaining portfolios can
                // receive a trade.
                val buyable = state.view.portfolios.filter { it.broker != "bank" }
                // With no candidate, the user gets a hint. With exactly one, its trade form opens
                // directly. With several, the picker dialog asks which one.
                when (buyable.size) {
                    0 -> {
                        // The portfolio tab is opened first so the hint appears over the account
                        // screens.
                        openTab(navController, PortfolioTab)
                        Toast.makeText(context, tr("Сначала добавьте портфель"), Toast.LENGTH_LONG).show()
                    }
                    1 -> {
                        openTab(navController, PortfolioTab)
                        // The trades entry left from an earlier request is replaced, so the screens do
                        // not stack and its form opens again.
                        navController.navigate(TradesRoute(buyable[0].id, true)) { popUpTo<TradesRoute> { inclusive = true } }
                    }
                    else -> {
                        openTab(navController, PortfolioTab)
                        // Setting this list shows the picker dialog; a row click navigates.
                        tradePortfolioChoices = buyable
                    }
                }
            }
            "report" -> {
                // The report request lands on the all-accounts view.
                openTab(navController, PortfolioTab)
                openPortfolioScreen(navController, "all")
                // Raising the nonce makes MainScaffoldContent pass a non-zero reportMenu to TopBar
                // until the share button reports it handled.
                reportNonce++
            }
            "calendar" -> {
                // Opens the calendar tab with its saved back stack restored.
                openTab(navController, CalendarTab)
            }
            "analytics" -> {
                // Opens the analytics tab with its saved back stack restored.
                openTab(navController, AnalyticsTab)
            }
            "all" -> {
                openTab(navController, PortfolioTab)
                // This returns to the AllAccountsRoute entry inside the portfolio tab even if an
                // account screen was on top.
                openPortfolioScreen(navController, "all")
            }
            else -> {}
        }
    }

    // True for any destination inside the AnalyticsTab subgraph.
    val inAnalytics = destination?.hierarchy?.any { it.hasRoute<AnalyticsTab>() } == true
    // A single backdrop links the two parts: the NavHost content is its source, and the bottom bar
    // blurs it.
    val backdrop = rememberBackdrop()

    // The top bar hides its selector on calendar, settings and analytics. The bottom bar's
    // selection comes from the same three flags.
    Scaffold(
        topBar = {
            MainTopBar(
                inCalendar = inCalendar,
                inSettings = inSettings,
                inAnalytics = inAnalytics,
                destination = destination,
                nav = navController,
                addSheetOpen = addSheetOpen,
                onAddSheetOpen = { addSheetOpen = it },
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
            addSheetOpen = addSheetOpen,
            onAddSheetOpen = { addSheetOpen = it },
            calendarState = calState,
            state = state,
            selectedPosition = selectedPosition,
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
            onDeleteAccount = { deleteDialogKey++; deleteDialogOpen = true },
            calendar = calVm
        )
    }

    // Each opening raises the counter, which closing leaves as it is, and the key holds this
    // MainViewModel's hash, as calKey does, so "delete-account-H-N" gives a fresh
    // DeleteAccountViewModel with no state from a previous attempt or session. The counter is
    // saveable, so an open dialog keeps its ViewModel across configuration changes.
    if (deleteDialogOpen) {
        // The initializer runs only for a key not yet in the store, so each new deleteDialogKey
        // builds a fresh DeleteAccountViewModel.
        val deleteVm: DeleteAccountViewModel = viewModel(key = "delete-account-${vm.hashCode()}-$deleteDialogKey") {
            DeleteAccountViewModel(account, settings)
        }
        // On success the dialog closes before the caller is told, so it is not composed again
        // while the caller leaves this screen.
        DeleteAccountDialog(
            vm = deleteVm,
            email = state.user.email,
            onCancel = { deleteDialogOpen = false },
            onDeleted = {
                deleteDialogOpen = false
                onAccountDeleted()
            }
        )
    }

    // Выбор счёта для новой сделки, когда подходящих счетов несколько.
    tradePortfolioChoices?.let { buyable ->
        val colors = portfolioColors(state.view.portfolios, state.colorChoices)
        // There is no confirm button, because tapping a portfolio row is the choice. Dismissing
        // clears the list and closes the dialog.
        AlertDialog(
            onDismissRequest = { tradePortfolioChoices = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { tradePortfolioChoices = null }) { Text(tr("Отмена")) }
            },
            title = { Text(tr("На какой счёт покупаем?")) },
            text = {
                Column {
                    // One clickable row per candidate, at least 48 dp tall, in the order filtered
                    // from state.
                    buyable.forEach { portfolio ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable {
                                    // The picker closes before navigation, so it is gone when the
                                    // trades screen appears.
                                    tradePortfolioChoices = null
                                    // popUpTo<TradesRoute> inclusive removes an existing trades
                                    // entry, so picking again does not stack trades screens.
                                    navController.navigate(TradesRoute(portfolio.id, true)) { popUpTo<TradesRoute> { inclusive = true } }
                                }
                                .padding(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Colors are looked up by portfolio name. A portfolio without a color
                            // shows gray.
                            ColorDot(colors[portfolio.name] ?: Color.Gray)
                            Text(portfolio.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        )
    }

    // MainViewModel raises confirmLogout, here on the profile screen's request. Confirming calls
    // logout, and both cancel paths call cancelLogout.
    if (state.confirmLogout) {
        AlertDialog(
            onDismissRequest = vm::cancelLogout,
            confirmButton = { TextButton(onClick = { vm.logout() }) { Text(tr("Выйти")) } },
            dismissButton = { TextButton(onClick = { vm.cancelLogout() }) { Text(tr("Отмена")) } },
            title = { Text(tr("Выйти из аккаунта")) },
            text = { Text(tr("Выйти из аккаунта на этом устройстве?")) }
        )
    }
}

// Верхняя панель: кнопка «назад», заголовок раздела или выбор счёта с меню, отчёт, добавление
// портфеля, скрытие сумм и правка текущего счёта.
@Composable
private fun TopBar(
    s: MainUiState,
    current: String,
    tab: String,
    onChoose: (String) -> Unit,
    onAdd: () -> Unit,
    onEye: () -> Unit,
    onEdit: () -> Unit,
    onBack: (() -> Unit)? = null,
    loadReport: (suspend (String, Long?) -> ReportDto)? = null,
    reportMenu: Int = 0,
    onReportMenuHandled: () -> Unit = {}
) {
    // Theme colors for the bar background, muted icons and accent.
    val c = InvestTheme.colors
    s.view.labels()
    // Maps each portfolio name to its chosen or default color, for the selector dot and the menu
    // items.
    val colors = portfolioColors(s.view.portfolios, s.colorChoices)
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.nav)
            .statusBarsPadding()
            .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Выбор счёта есть везде, кроме разделов календаря, настроек и аналитики.
        val showSelector = tab != "calendar" && tab != "settings" && tab != "analytics"
        // The back button appears only when a handler was passed; MainScaffoldContent decides
        // that.
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(InvestIcons.back, contentDescription = null) }
        }
        // On calendar, settings and analytics, a fixed icon and title replace the account
        // selector.
        if (!showSelector) {
            Row(
                Modifier.weight(1f).heightIn(min = 48.dp).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Any tab other than "calendar" or "analytics" that reaches this branch is
                // "settings", so the else branch shows the settings icon.
                Icon(
                    when (tab) {
                        "calendar" -> InvestIcons.Calendar
                        "analytics" -> InvestIcons.Analytics
                        else -> InvestIcons.Settings
                    },
                    contentDescription = null,
                    tint = c.muted
                )
                // The title follows the same mapping as the icon and is translated through tr.
                Text(
                    tr(
                        when (tab) {
                            "calendar" -> "Календарь"
                            "analytics" -> "Аналитика"
                            else -> "Настройки"
                        }
                    ),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The menu's open flag lives here. TopBarMenuItems closes it on every selection.
        val menuOpen = remember { mutableStateOf(false) }
        if (showSelector) {
            Box(Modifier.weight(1f)) {
                // Only per-account keys give an id. "all" and "portfolios" give null, which leads
                // to the generic title below.
                val name = ScreenKey.portfolioId(current)?.let { s.view.nameById[it] }
                Row(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clickable { menuOpen.value = true }
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A specific account shows its own color. The aggregate views use the theme
                    // accent.
                    ColorDot(name?.let { colors[it] } ?: c.accent)
                    // For example, current = "portfolios" with no name shows "Все портфели", and
                    // "all" shows "Все счета".
                    Text(
                        name ?: tr(if (current == "portfolios") "Все портфели" else "Все счета"),
                        Modifier.widthIn(max = 200.dp),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon(InvestIcons.dropDown, contentDescription = null)
                }
                // The menu is anchored to the Box holding the selector row.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // Items close the menu and pass the chosen key to onChoose, which navigates.
                    TopBarMenuItems(s, onChoose, menuOpen, colors)
                }
            }
        }
        if (showSelector) {
            // The report button is shown only when a loader was given and at least one portfolio
            // exists.
            if (loadReport != null && s.view.portfolios.isNotEmpty()) {
                // A null portfolio id makes the report cover all portfolios. reportMenu is
                // non-zero only for a pending launch request.
                ShareReportButton(ScreenKey.portfolioId(current), loadReport, reportMenu, onReportMenuHandled)
            }
            // Opens the add-portfolio sheet through MainScaffold's addSheetOpen.
            IconButton(onClick = onAdd) {
                Icon(InvestIcons.add, tr("Добавить портфель"), tint = c.accent)
            }
        }
        // The amount-hiding toggle is offered on every tab except settings.
        if (tab != "settings") {
            // Toggles privacy in MainViewModel, and the icon and label follow s.hidden.
            IconButton(onClick = onEye) {
                Icon(
                    if (s.hidden) InvestIcons.eyeOff else InvestIcons.eye,
                    tr(if (s.hidden) "Показать суммы" else "Скрыть суммы")
                )
            }
        }
        // Editing is offered only while a specific account is selected and the selector is
        // visible.
        if (ScreenKey.portfolioId(current) != null && showSelector) {
            IconButton(onClick = onEdit) {
                Icon(InvestIcons.edit, tr("Изменить счёт"), tint = c.muted)
            }
        }
    }
}

/**
 * The menu has three parts in fixed order: the all-accounts entry, one entry per portfolio, then
 * the portfolios list entry. Each item closes the menu before reporting its key.
 */
@Composable
private fun ColumnScope.TopBarMenuItems(
    uiState: MainUiState,
    onSelect: (String) -> Unit,
    menuOpen: MutableState<Boolean>,
    colorByName: Map<String, Color?>,
) {
    // Selecting this gives the key "all", which openPortfolioScreen turns into AllAccountsRoute.
    DropdownMenuItem(
        text = { Text(tr(ALL_TITLE)) },
        onClick = {
            menuOpen.value = false
            onSelect("all")
        },
    )

    // Separates the aggregate entry from the per-portfolio entries.
    HorizontalDivider()

    // Portfolios appear in state order. Each item yields ScreenKey.portfolio(id), so the top bar
    // shows that account.
    uiState.view.portfolios.forEach { p ->
        DropdownMenuItem(
            text = { Text(p.name) },
            onClick = {
                menuOpen.value = false
                onSelect(ScreenKey.portfolio(p.id))
            },
            leadingIcon = { ColorDot(color = colorByName[p.name] ?: Color.Gray) },
        )
    }

    // Separates the per-portfolio entries from the portfolios list entry.
    HorizontalDivider()

    // The key "portfolios" opens PortfoliosRoute through openPortfolioScreen.
    DropdownMenuItem(
        text = { Text(tr("Все портфели…")) },
        onClick = {
            menuOpen.value = false
            onSelect("portfolios")
        },
    )
}

/**
 * MainScaffoldContent compares this value with the latest reportNonce to decide whether a
 * report-menu request is still pending.
 */
private fun readHandledNonce(holder: MutableIntState): Int =
    holder.intValue

/**
 * Gives the account names that the position sheet offers to switch between.
 */
private fun readKeys(holder: MutableState<List<String>>): List<String> =
    holder.value

/**
 * Returns the holder's current portfolio list, which may be null.
 */
private fun readPortfolios(holder: MutableState<List<PortfolioInfo>?>): List<PortfolioInfo>? =
    holder.value

/**
 * Writes a boolean into its holder.
 */
private fun writeFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

/**
 * Returns the boolean held in the holder.
 */
private fun readFlag(holder: MutableState<Boolean>): Boolean =
    holder.value

/**
 * Returns the portfolio id held in the holder, which may be null.
 */
private fun readPortfolioId(holder: MutableState<Long?>): Long? =
    holder.value

/**
 * Returns the portfolio key held in the holder.
 */
private fun readPortfolioKey(holder: MutableState<String>): String =
    holder.value

/**
 * Returns the index held in the holder.
 */
private fun readSelectedIndex(holder: MutableIntState): Int =
    holder.intValue

/**
 * MainContent reads this on each composition to decide whether the position edit sheet is shown.
 */
private fun readSelectedPosition(holder: MutableState<Pair<Long, PositionRow>?>): Pair<Long, PositionRow>? =
    holder.value

/**
 * The bottom bar receives only the tab flags and the controller; the selection logic lives in
 * BottomNavigationBar.
 */
@Composable
private fun MainBottomBar(
    backdrop: Backdrop,
    inCalendar: Boolean,
    inSettings: Boolean,
    inAnalytics: Boolean,
    nav: NavHostController,
) {
    // Forwards the flags unchanged.
    BottomNavigationBar(backdrop, nav, inCalendar, inSettings, inAnalytics)
}

/**
 * A floating rounded bar. Its blur and tint come from the shared backdrop, so it shows a frosted
 * version of the content behind it.
 */
@Composable
private fun BottomNavigationBar(
    backdrop: Backdrop,
    controller: NavHostController,
    isCalendar: Boolean,
    isSettings: Boolean,
    isAnalytics: Boolean,
) {
    // One shape is shared by the shadow, the clip and the border, so all three follow the same 24
    // dp corners.
    val navShape = RoundedCornerShape(24.dp)
    // The outer box blurs the strip behind the bar and applies the navigation-bar inset. The inner
    // bar therefore takes no insets of its own.
    Box(
        Modifier
            .fillMaxWidth()
            .softBottomBlur(backdrop)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The shadow with clip = false is drawn outside the shape. The clip that follows keeps the
        // glass and the border inside the rounded corners. The container is transparent because
        // frostedGlass supplies the tint, and the insets are zero because the outer box already
        // applied them.
        NavigationBar(
            modifier = Modifier
                .shadow(
                    elevation = 10.dp,
                    shape = navShape,
                    clip = false,
                )
                .clip(navShape)
                .frostedGlass(backdrop, tint = InvestTheme.colors.nav)
                .border(1.dp, InvestTheme.colors.border, navShape),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
        ) {
            // The portfolio item is selected whenever none of the other three tabs is, including
            // when the destination is null.
            val onPortfolio = !isCalendar && !isSettings && !isAnalytics

            // openTab restores the portfolio tab's saved back stack rather than starting it over.
            NavigationBarItem(
                selected = onPortfolio,
                onClick = { openTab(controller, PortfolioTab) },
                icon = { Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null) },
                label = { Text(tr(ALL_TITLE)) },
            )

            // Selected while the destination is inside the analytics subgraph.
            NavigationBarItem(
                selected = isAnalytics,
                onClick = { openTab(controller, AnalyticsTab) },
                icon = { Icon(Icons.Filled.ShowChart, contentDescription = null) },
                label = { Text(tr("Аналитика")) },
            )

            // Selected while the destination is inside the calendar subgraph.
            NavigationBarItem(
                selected = isCalendar,
                onClick = { openTab(controller, CalendarTab) },
                icon = { Icon(Icons.Filled.CalendarMonth, contentDescription = null) },
                label = { Text(tr("Календарь")) },
            )

            // Selected while the destination is inside the settings subgraph, which includes the
            // profile screen.
            NavigationBarItem(
                selected = isSettings,
                onClick = { openTab(controller, SettingsTab) },
                icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                label = { Text(tr("Настройки")) },
            )
        }
    }
}

/**
 * The top-bar entry point. It keeps the handled report nonce and wraps state before delegating.
 */
@Composable
private fun MainTopBar(
    inCalendar: Boolean,
    inSettings: Boolean,
    inAnalytics: Boolean,
    destination: NavDestination?,
    nav: NavHostController,
    addSheetOpen: Boolean,
    onAddSheetOpen: (Boolean) -> Unit,
    vm: MainViewModel,
    editingAccount: Long?,
    onEditAccount: (Long?) -> Unit,
    portfolioKey: String,
    market: MarketRepository,
    state: MainUiState,
    reportNonce: Int,
) {
    // Номер последнего запроса меню отчёта, который кнопка уже открыла: меню не открывается
    // повторно, когда кнопка снова появляется на экране.
    val handledReportNonce = remember { mutableIntStateOf(0) }
    // rememberUpdatedState gives a single State object whose value is replaced on each
    // composition. Callbacks built further down therefore read the latest UI state.
    MainScaffoldContent(
        nav, market, onAddSheetOpen, vm, destination, onEditAccount, portfolioKey, handledReportNonce, reportNonce,
        inCalendar, inSettings, inAnalytics, rememberUpdatedState(state),
    )
}

/**
 * Builds the top bar's callbacks and chooses what the title area shows and whether back is
 * offered.
 */
@Composable
private fun MainScaffoldContent(
    controller: NavHostController,
    repository: MarketRepository,
    onSheetOpen: (Boolean) -> Unit,
    model: MainViewModel,
    destination: NavDestination?,
    onEditAccount: (Long?) -> Unit,
    portfolioKey: String,
    handledReportNonce: MutableIntState,
    reportNonce: Int,
    isCalendar: Boolean,
    isSettings: Boolean,
    isAnalytics: Boolean,
    uiState: State<MainUiState>,
) {
    // A snapshot for this composition, passed to TopBar as its state.
    val currentState = uiState.value

    // A chosen menu key becomes navigation; the selected key itself follows from the new back
    // stack entry.
    val onPortfolioSelected: (String) -> Unit = { key ->
        openPortfolioScreen(controller, key)
    }

    // Кнопка «+» открывает шторку добавления портфеля.
    val onOpenSheet = { onSheetOpen(true) }
    // Flips MainViewModel's hidden-amount flag.
    val onTogglePrivacy = { model.togglePrivacy() }
    // Opens the account editor for the portfolio id taken from the current portfolio key.
    val onEditCurrent = {
        onEditAccount(ScreenKey.portfolioId(portfolioKey))
    }
    // This is remembered per repository, so TopBar gets a stable lambda. A null id asks for the
    // report over all portfolios.
    val loadReport = remember<suspend (String, Long?) -> ReportDto>(repository) {
        { format, portfolioId -> reportFor(repository, format, portfolioId) }
    }
    // Запоминает обработанный запрос, чтобы тот же номер не открыл меню снова.
    val onReportMenuHandled = { handledReportNonce.intValue = reportNonce }

    // The calendar, settings and analytics screens replace the portfolio key shown in the top bar.
    // The real key is still passed separately as current.
    val topBarPortfolioKey = when {
        // Each non-portfolio tab turns the tab value into its own name, which hides the selector
        // in TopBar.
        isCalendar -> "calendar"
        isSettings -> "settings"
        isAnalytics -> "analytics"
        else -> portfolioKey
    }
    // A back action is offered only on portfolio screens other than the all-accounts list.
    val showBack = !isCalendar && !isSettings && !isAnalytics &&
        destination?.hasRoute(AllAccountsRoute::class) == false

    // A destination of null makes hasRoute(...) == false evaluate to false, so no back button is
    // shown. Back pops the stack, or goes to AllAccountsRoute when nothing can be popped. For
    // reportMenu: with reportNonce 2 and handled 1, TopBar gets 2; after onReportMenuHandled
    // stores 2, it gets 0.
    TopBar(
        currentState,
        portfolioKey,
        topBarPortfolioKey,
        onPortfolioSelected,
        onOpenSheet,
        onTogglePrivacy,
        onEditCurrent,
        if (showBack) ({ if (!controller.popBackStack()) controller.navigate(AllAccountsRoute) }) else null,
        loadReport,
        if (reportNonce > readHandledNonce(handledReportNonce)) reportNonce else 0,
        onReportMenuHandled,
    )
}

/**
 * The trades model reloads the overview through MainViewModel after every change.
 */
private fun createTradesViewModel(
    tradesRepository: TradesRepository,
    id: Long,
    mainViewModel: MainViewModel,
    extras: CreationExtras,
): TradesViewModel = TradesViewModel(tradesRepository, id, { mainViewModel.loadOverview() })

/**
 * Expects info.brand to resolve in Brands, since the forced unwrap throws otherwise. The token is
 * then connected under that brand's broker.
 */
private fun connectAccount(mainViewModel: MainViewModel, id: Long, info: PortfolioInfo, token: String, dropTrades: Boolean) {
    // The brand key comes from the portfolio and names the broker for the connection.
    val brand = Brands.byKey(info.brand)!!
    mainViewModel.connectToken(id, brand.broker, token, dropTrades)
}

/**
 * The editor closes first, then any rename error is cleared, so a reopened editor starts without
 * the old error.
 */
private fun dismissRename(mainViewModel: MainViewModel, onEditAccount: (Long?) -> Unit) {
    onEditAccount(null)
    mainViewModel.dismissRenameError()
}

/**
 * The broker list is read from state once, when the model is created; later changes in
 * state.brokers do not reach this instance.
 */
private fun createAddPortfolioViewModel(
    marketRepository: MarketRepository,
    state: State<MainUiState>,
    extras: CreationExtras,
): AddPortfolioViewModel = AddPortfolioViewModel(
    repo = marketRepository,
    brokers = state.value.brokers,
)

/**
 * The sheet closes, MainViewModel records the new portfolio, and then the new account's screen
 * opens.
 */
private fun handlePortfolioCreated(
    mainViewModel: MainViewModel,
    controller: NavHostController,
    onCreateDialogVisible: (Boolean) -> Unit,
    portfolio: PortfolioDto,
) {
    onCreateDialogVisible(false)
    mainViewModel.onPortfolioCreated(portfolio)
    openPortfolioScreen(controller, ScreenKey.portfolio(portfolio.id))
}

/**
 * Opens the editor for a row chosen by account name. Deposit rows instead go to their bank account
 * screen with that deposit.
 */
private fun handleRowSelected(
    controller: NavHostController,
    state: State<MainUiState>,
    accountsState: MutableState<List<String>>,
    selectedRowState: MutableState<Pair<Long, PositionRow>?>,
    name: String,
    row: PositionRow,
) {
    // An unknown name stops here without any change.
    val portfolioId = state.value.view.portfolioId(name) ?: return
    val deposit = row.deposit
    // A deposit row navigates to PortfolioRoute carrying the deposit id. launchSingleTop avoids a
    // duplicate top entry.
    if (deposit != null) {
        controller.navigate(PortfolioRoute(portfolioId, deposit.id)) { launchSingleTop = true }
        return
    }
    // The row's accounts become the choices offered in the position sheet.
    accountsState.value = row.accounts
    val siblings = state.value.view.groups(name)?.flatMap { it.rows }
    // The matching row is the one with the same group and key in that account. For example, a row
    // from the aggregate view is swapped for that account's own row, and the passed row is used
    // when none matches.
    val fullRow = siblings?.firstOrNull { it.group == row.group && it.key == row.key } ?: row
    // Setting this shows the position sheet in MainContent.
    selectedRowState.value = portfolioId to fullRow
}

/**
 * Содержимое под панелями: навигация по вкладкам и шторки/диалоги поверх любого экрана (добавление
 * портфеля, правка счёта, правка позиции, диалоги портфелей).
 */
@Composable
private fun MainContent(
    padding: PaddingValues,
    vm: MainViewModel,
    nav: NavHostController,
    addSheetOpen: Boolean,
    onAddSheetOpen: (Boolean) -> Unit,
    calendarState: CalendarUiState,
    state: MainUiState,
    selectedPosition: MutableState<Pair<Long, PositionRow>?>,
    trades: TradesRepository,
    selection: MutableState<List<String>>,
    editingAccount: Long?,
    onEditAccount: (Long?) -> Unit,
    market: MarketRepository,
    backdrop: Backdrop,
    onAnimations: (Boolean) -> Unit,
    deposits: DepositsRepository,
    settings: SettingsStore,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    animations: Boolean,
    onDeleteAccount: () -> Unit,
    calendar: CalendarViewModel,
) {
    // Экраны и колбэки читают состояние в момент вызова, а не сборки графа навигации.
    val uiState = rememberUpdatedState(state)
    // Remembered against vm and nav, so the portfolio-list screen gets the same actions object
    // across recompositions.
    val portfoliosActions =
        remember(vm, nav) {
            // Opening goes through PortfolioRoute. The other callbacks are MainViewModel methods
            // for deletion, ordering, colors and token removal.
            PortfoliosActions(
                add = { onAddSheetOpen(true) },
                open = { id -> nav.navigate(PortfolioRoute(id)) },
                askDelete = vm::askDelete,
                confirmDelete = vm::deleteConfirmed,
                cancelDelete = vm::cancelDelete,
                dismissError = vm::dismissPortfolioError,
                move = vm::move,
                setColor = vm::setColor,
                confirmForgetToken = vm::forgetTokenConfirmed,
                cancelForgetToken = vm::cancelForgetToken,
            )
        }
    // Диалоги удаления портфеля, сброса токена и ошибки портфеля.
    PortfolioDialogs(state, portfoliosActions)

    // Редактирование позиции поверх текущего экрана.
    readSelectedPosition(selectedPosition)?.let { (portfolioId, row) ->
        val tradesVm =
            viewModel<TradesViewModel>(
                key = "edit-$portfolioId",
                factory = viewModelFactory {
                    // The key is per portfolio, so reopening the same portfolio reuses its
                    // TradesViewModel. Switching account changes portfolioId and so creates
                    // another one. The initializer runs only on first creation for a key.
                    initializer { createTradesViewModel(trades, portfolioId, vm, this) }
                },
            )
        // onDone closes the sheet and clears the account choices together. onAccount swaps in the
        // same row taken from the chosen account.
        EditPositionSheet(
            row = row,
            vm = tradesVm,
            onDone = { selectedPosition.value = null; selection.value = emptyList() },
            onSessionError = vm::onSessionError,
            accounts = readKeys(selection),
            account = state.view.nameById[portfolioId],
            onAccount = { name: String ->
                val pid = state.view.portfolioId(name)
                if (pid != null) {
                    // Ключ group|key стабилен: берём свежую версию строки у выбранного брокера, если она есть.
                    val fresh = state.view.groups(name)?.flatMap { it.rows }
                        ?.firstOrNull { it.group == row.group && it.key == row.key } ?: row
                    // A new portfolio id changes the viewModel key "edit-$portfolioId", so the
                    // sheet is bound to that account's trades model.
                    selectedPosition.value = pid to fresh
                }
            },
        )
    }
    // Настройки аккаунта; если портфель исчез — модалка закрывается.
    editingAccount?.let { portfolioId ->
        val portfolio = state.view.portfolios.firstOrNull { it.id == portfolioId }
        // Looked up by id on each composition, so a deleted portfolio ends the editing at once.
        if (portfolio != null) {
            // May be null when no color was chosen for this portfolio.
            val color = state.colorChoices[portfolioId]
            // Gives the portfolio's position in the current list.
            val index = state.view.portfolios.indexOf(portfolio)
            // Null when the brand key does not resolve.
            val brandBroker = Brands.byKey(portfolio.brand)?.broker
            // broker отдаётся только ручным аккаунтам токенных брокеров.
            val disconnectBroker = if (brandBroker != null && portfolio.broker == "manual" && brandBroker in Brands.TOKEN_BROKERS) {
                brandBroker
            } else {
                null
            }
            // The color, rename and connect actions go to MainViewModel for this portfolio id. The
            // busy and error values come from state.
            EditAccountSheet(
                portfolio = portfolio,
                color = color,
                index = index,
                busy = state.renameBusy,
                error = state.renameError,
                onColor = { c: PortfolioColor -> vm.setColor(portfolioId, c) },
                onRename = { name: String -> vm.renamePortfolio(portfolioId, name) },
                onClose = { dismissRename(vm, onEditAccount) },
                tokenBroker = disconnectBroker,
                onConnect = { token: String, dropTrades: Boolean -> connectAccount(vm, portfolioId, portfolio, token, dropTrades) },
            )
        } else {
            // Clearing the id during composition triggers a recomposition without the sheet.
            onEditAccount(null)
        }
    }
    // Шторка добавления аккаунта.
    if (addSheetOpen) {
        // Новый ключ при каждом открытии шторки — свежий VM.
        val addKey = rememberSaveable(addSheetOpen) { UUID.randomUUID().toString() }
        // rememberSaveable keyed on addSheetOpen keeps one UUID for as long as the sheet stays
        // open, including across rotation. Closing drops it from composition, so the next opening
        // generates a new key and a new model.
        val addPortfolioVm = viewModel<AddPortfolioViewModel>(
            key = "add-$addKey",
            factory = viewModelFactory {
                // The model reads the broker list from uiState, which holds the latest state when
                // the initializer runs.
                initializer { createAddPortfolioViewModel(market, uiState, this) }
            },
        )
        // A created portfolio closes the sheet and opens the new account. Session errors go to
        // MainViewModel.
        AddPortfolioSheet(
            vm = addPortfolioVm,
            onCreated = { dto: PortfolioDto -> handlePortfolioCreated(vm, nav, onAddSheetOpen, dto) },
            onSessionError = vm::onSessionError,
            onClose = { onAddSheetOpen(false) },
            logos = state.brandLogos,
        )
    }
    // Общее действие экранов: навигация, обновление, редактирование позиций.
    val actions = remember(vm, nav) {
        // These lambdas read state through uiState when they are called, so they see
        // the current value even though the object is remembered.
        PortfolioActions(
            refresh = vm::refresh,
            setPeriod = vm::setPeriod,
            dismissServerError = vm::dismissServerError,
            open = { id -> nav.navigate(PortfolioRoute(id)) },
            back = { if (!nav.popBackStack()) nav.navigate(AllAccountsRoute) },
            sort = vm::sortBy,
            toggleGroup = vm::toggleGroup,
            askDelete = vm::askDelete,
            cycleCurrency = vm::cycleCurrency,
            openTrades = { id, openBuy -> nav.navigate(TradesRoute(id, openBuy)) { launchSingleTop = true } },
            openDeposits = { id, openBuy -> nav.navigate(DepositsRoute(id, openBuy)) { launchSingleTop = true } },
            editPosition = { id, row -> selectedPosition.value = id to row },
            editIn = { name, row -> handleRowSelected(nav, uiState, selection, selectedPosition, name, row) },
        )
    }
    // Купоны облигации по ISIN из календаря.
    val bondCoupons = { isin: String ->
        CalendarModel.bondCoupons(calendarState.allDays, isin, calendarState.paid)
    }
    // Нижний отступ внешнего Scaffold передаётся вложенным экранам.
    CompositionLocalProvider(
        LocalBottomInset provides padding.calculateBottomPadding(),
        LocalBondCoupons provides bondCoupons,
    ) {
        // Builds the NavHost. It receives uiState rather than a snapshot, so the screens read the
        // latest state.
        mainContent(
            nav, padding, backdrop, onAnimations, uiState, actions, deposits, vm, settings, portfoliosActions, trades,
            dark, onDarkChange, language, onLanguage, animations, market, onDeleteAccount, calendar,
        )
    }
}

/**
 * Declares the four tab subgraphs in one NavHost. Each destination reads state.value when it
 * composes.
 */
@Composable
private fun mainContent(
    controller: NavHostController,
    padding: PaddingValues,
    backdrop: Backdrop,
    onAnimations: (Boolean) -> Unit,
    state: State<MainUiState>,
    portfolioActions: PortfolioActions,
    depositsRepository: DepositsRepository,
    mainViewModel: MainViewModel,
    settings: SettingsStore,
    portfoliosActions: PortfoliosActions,
    tradesRepository: TradesRepository,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    animations: Boolean,
    marketRepository: MarketRepository,
    onDeleteAccount: () -> Unit,
    calendarViewModel: CalendarViewModel,
) {
    // Only the top padding is applied, so content extends under the floating bottom bar, and
    // backdropSource feeds that area to the bar's blur. Screens get the bottom inset from
    // LocalBottomInset instead.
    NavHost(
        navController = controller,
        startDestination = PortfolioTab,
        modifier = Modifier
            .padding(top = padding.calculateTopPadding())
            .backdropSource(backdrop, InvestTheme.colors.bg),
    ) {
        // Each tab is its own navigation subgraph inside this single NavHost.
        navigation<PortfolioTab>(startDestination = AllAccountsRoute) {
            // The start destination of the portfolio tab, and the target of openPortfolioScreen's
            // fallback.
            composable<AllAccountsRoute> { allAccountsContent(portfolioActions, state, this, it) }
            // Account screen for one portfolio id. It chooses between the bank layout and the
            // account layout.
            composable<PortfolioRoute> { portfolioContent(portfolioActions, mainViewModel, state, depositsRepository, settings, this, it) }
            // The full portfolio list with its own actions object.
            composable<PortfoliosRoute> { portfoliosContent(portfoliosActions, state, this, it) }
            // Trades for one portfolio, possibly with the add form open.
            composable<TradesRoute> { tradesContent(controller, mainViewModel, state, tradesRepository, this, it) }
            // The deposit form for creating or editing a deposit.
            composable<DepositsRoute> { depositFormContent(controller, mainViewModel, depositsRepository, this, it) }
        }
        // The settings subgraph holds settings and profile; both select the settings tab.
        navigation<SettingsTab>(startDestination = SettingsRoute) {
            // SettingsScreenContent returns a composable lambda, which is called here with the
            // destination scope and the back stack entry.
            composable<SettingsRoute> {
                SettingsScreenContent(
                    dark,
                    onDarkChange,
                    language,
                    onLanguage,
                    animations,
                    onAnimations,
                    controller,
                    marketRepository,
                    mainViewModel,
                    state,
                )(this, it)
            }
            // Profile opens from settings, and its back action pops to the previous entry.
            composable<ProfileRoute> { ProfileScreenContent(controller, mainViewModel, onDeleteAccount, state)(this, it) }
        }
        // A single destination; its state comes from state.value on each composition.
        navigation<AnalyticsTab>(startDestination = AnalyticsRoute) {
            // Analytics is fed from the overview state.
            composable<AnalyticsRoute> { AnalyticsScreen(state.value) }
        }
        // The calendar destination uses the CalendarViewModel created in MainScaffold, so leaving
        // the tab does not discard its data.
        navigation<CalendarTab>(startDestination = CalendarRoute) {
            composable<CalendarRoute> {
                // Collected here as well, so this destination recomposes on calendar updates
                // independently of MainContent.
                val calendarState by calendarViewModel.state.collectAsStateWithLifecycle()
                // Accent colors per portfolio come from the overview state, and hidden amounts
                // follow the privacy toggle.
                CalendarScreen(
                    viewModel = calendarViewModel,
                    state = calendarState,
                    accentByPortfolio = portfolioColors(state.value.view.portfolios, state.value.colorChoices),
                    hideSensitive = state.value.hidden,
                )
            }
        }
    }
}

// Composable destination content for the portfolio, portfolios, trades and deposit
// routes, together with the view model initializers they use.

@Composable
private fun allAccountsContent(actions: PortfolioActions, state: State<MainUiState>, scope: AnimatedContentScope, entry: NavBackStackEntry) { AllAccountsScreen(state.value, actions) }

/**
 * Bank portfolios get BankScreen with a deposits model. All others get AccountScreen.
 */
@Composable
private fun portfolioContent(actions: PortfolioActions, model: MainViewModel, state: State<MainUiState>, repository: DepositsRepository, store: SettingsStore, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Route arguments come from the back stack entry.
    val args = entry.toRoute<PortfolioRoute>()
    val portfolioId = args.id
    // An id not found in state gives an empty name.
    val name = state.value.view.nameById[portfolioId].orEmpty()
    // The branch is chosen by the broker value "bank".
    if (state.value.view.broker(name) == "bank") {
        // The key is per portfolio, so returning to the same bank account reuses its deposits
        // model.
        val depositsViewModel: DepositsViewModel =
            viewModel(
                key = "bank-$portfolioId",
                factory =
                    viewModelFactory {
                        // Any deposit change reloads the overview through MainViewModel.
                        initializer { DepositsViewModel(repo = repository, portfolioId = portfolioId, onChanged = { model.loadOverview() }, settings = store) }
                    },
            )
        // A negative editDeposit means no deposit to edit, so null is passed. A value of 0 or more
        // opens that deposit.
        BankScreen(
            state = state.value,
            portfolioId = portfolioId,
            actions = actions,
            vm = depositsViewModel,
            onSessionError = model::onSessionError,
            editDepositId = args.editDeposit.takeIf { it >= 0L },
        )
    } else {
        // Non-bank accounts render from the shared state and actions only.
        AccountScreen(
            s = state.value,
            id = portfolioId,
            a = actions,
        )
    }
}

/**
 * The portfolio list screen gets the current state and the list actions.
 */
@Composable
private fun portfoliosContent(actions: PortfoliosActions, state: State<MainUiState>, scope: AnimatedContentScope, entry: NavBackStackEntry) { PortfoliosScreen(state.value, actions) }

/**
 * Shows trades for one portfolio. Whether broker features apply is decided from the account's
 * broker value.
 */
@Composable
private fun tradesContent(controller: NavHostController, model: MainViewModel, state: State<MainUiState>, repository: TradesRepository, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Carries the portfolio id and whether to open the add form.
    val args = entry.toRoute<TradesRoute>()
    val portfolioId = args.id
    // True when the account's broker is neither manual, bank nor unknown.
    val isBroker = state.value.view.broker(state.value.view.nameById[portfolioId].orEmpty()) !in listOf("manual", "bank", "")
    val addForm = args.add
    // The key "trades-$portfolioId" differs from the "edit-$portfolioId" used by the position
    // sheet, so the two screens hold separate models.
    val tradesViewModel: TradesViewModel =
        viewModel(
            key = "trades-$portfolioId",
            factory =
                viewModelFactory {
                    // withBroker is fixed when the view model is first created for this key; a
                    // later change of broker does not reach an existing instance.
                    initializer { TradesViewModel(repo = repository, portfolioId = portfolioId, onChanged = { model.loadOverview() }, withBroker = isBroker) }
                },
        )
    // Empty when the id is not found in state.
    val title = state.value.view.nameById[portfolioId].orEmpty()
        // Back pops this entry. Hidden values follow the privacy toggle.
        TradesScreen(vm = tradesViewModel, title = title, hideValues = state.value.hidden, addForm = addForm, onBack = { controller.popBackStack() }, onSessionError = model::onSessionError)
}

/**
 * The deposit form for one portfolio; editId selects an existing deposit or none.
 */
@Composable
private fun depositFormContent(controller: NavHostController, model: MainViewModel, repository: DepositsRepository, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Carries the portfolio id and the deposit id to edit.
    val args = entry.toRoute<DepositsRoute>()
    val portfolioId = args.id
    val editId = args.editId
    // The key includes editId, so each edited deposit, and the new-deposit form, gets its own
    // model.
    val depositsViewModel: DepositsViewModel =
        viewModel(
            key = "deposit-form-$portfolioId-$editId",
            factory =
                viewModelFactory {
                    initializer { DepositsViewModel(repo = repository, portfolioId = portfolioId, onChanged = { model.loadOverview() }) }
                },
        )
    // A negative id means a new deposit, so null is passed.
    val resolvedEditId = editId.takeIf { it >= 0L }
        DepositFormScreen(vm = depositsViewModel, editId = resolvedEditId, onBack = { controller.popBackStack() }, onSessionError = model::onSessionError)
}

/**
 * The callbacks are remembered against nav, repository and vm, so recomposition reuses them
 * until one of those changes.
 */
private fun SettingsScreenContent(
    isDark: Boolean,
    onToggleTheme: (Boolean) -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    animations: Boolean,
    onAnimations: (Boolean) -> Unit,
    nav: NavHostController,
    repository: MarketRepository,
    vm: MainViewModel,
    uiState: State<MainUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val user = uiState.value.user
    val onProfile = remember<() -> Unit>(nav) { { nav.navigate(ProfileRoute) { launchSingleTop = true } } }
    val privacyLink = privacyUrl(repository.serverUrl)
    val portfolios = uiState.value.view.portfolios.map { it.id to it.name }
    // A null id asks for the report over all portfolios.
    val loadReport = remember<suspend (String, Long?) -> ReportDto>(repository) {
        { format, portfolioId -> reportFor(repository, format, portfolioId) }
    }
    val tokenPortfolios = uiState.value.view.portfolios
        .filter { it.broker in Brands.TOKEN_BROKERS }.map { it.id to it.name }
    val onForgetToken = remember(vm) { vm::askForgetToken }
    SettingsScreen(user, isDark, onToggleTheme, language,
        onLanguage, animations, onAnimations, onProfile, privacyLink, portfolios,
        loadReport, tokenPortfolios, onForgetToken)
}

/**
 * Returns the profile destination's content. Deleting the account goes up to MainScaffold, which
 * opens the confirmation dialog.
 */
private fun ProfileScreenContent(
    nav: NavHostController,
    vm: MainViewModel,
    onDeleteAccount: () -> Unit,
    uiState: State<MainUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Выход — через подтверждение (диалог в MainScaffold).
    ProfileScreen(uiState.value.user, remember<() -> Unit>(nav) { { nav.popBackStack() } },
        remember(vm) { vm::askLogout },
        onDeleteAccount)
}

/**
 * Resets the index to 0 before running the action.
 */
private fun resetTabAndRun(onAction: () -> Unit, tabIndex: MutableIntState): () -> Unit = {
    tabIndex.intValue = 0
    onAction()
}

/**
 * Returns an action that closes the picker by clearing its list, then opens the chosen portfolio's
 * trade form.
 */
private fun openTradesFor(
    nav: NavHostController,
    portfolio: PortfolioInfo,
    tradePicker: MutableState<List<PortfolioInfo>?>,
): () -> Unit = {
    tradePicker.value = null
    nav.navigate(TradesRoute(portfolio.id, true)) { launchSingleTop = true }
}

// MARK: - Navigation helpers

private fun openTab(nav: NavHostController, tab: Any) {
    // Saves the current tab's back stack when leaving and restores the target tab's saved stack.
    // launchSingleTop stops the same tab from being pushed twice.
    nav.navigate(tab) {
        // findStartDestination follows nested graphs to a leaf destination. Everything above that
        // destination is popped, and its state is saved.
        popUpTo(nav.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * There are three cases. An account key opens that PortfolioRoute; "portfolios" opens the
 * portfolio list; any other key returns to AllAccountsRoute.
 */
private fun openPortfolioScreen(nav: NavHostController, key: String) {
    // Null for "all", "portfolios" and any key that does not name a portfolio.
    val portfolioId = ScreenKey.portfolioId(key)
    if (portfolioId != null) {
        // launchSingleTop prevents a second copy of the same top entry, for example when the same
        // account is chosen twice in a row.
        nav.navigate(PortfolioRoute(portfolioId)) { launchSingleTop = true }
        return
    }
    // Only the exact "portfolios" key reaches this list screen.
    if (key == "portfolios") {
        nav.navigate(PortfoliosRoute) { launchSingleTop = true }
        return
    }
    // popUpTo with inclusive = false pops the entries above an existing AllAccountsRoute. For
    // example, all → account 7 → trades collapses back to all, and launchSingleTop reuses that
    // entry.
    nav.navigate(AllAccountsRoute) { popUpTo(AllAccountsRoute) { inclusive = false }; launchSingleTop = true }
}
