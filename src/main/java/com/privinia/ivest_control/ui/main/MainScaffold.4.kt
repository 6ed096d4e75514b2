package com.privinia.ivest_control.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.repo.DepositsRepository
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.data.repo.TradesRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.ui.analytics.AnalyticsScreen
import com.privinia.ivest_control.ui.calendar.CalendarScreen
import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import com.privinia.ivest_control.ui.components.Backdrop
import com.privinia.ivest_control.ui.components.backdropSource
import com.privinia.ivest_control.ui.portfolio.AddPortfolioViewModel
import com.privinia.ivest_control.ui.portfolio.PortfolioActions
import com.privinia.ivest_control.ui.portfolio.PortfoliosActions
import com.privinia.ivest_control.ui.portfolio.TradesViewModel
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.portfolioColors

/**
 * The callback lets TradesViewModel ask MainViewModel to reload the overview, so totals can follow
 * changes made on the trades screen.
 */
private fun createTradesViewModel(
    tradesRepository: TradesRepository,
    id: Long,
    mainViewModel: MainViewModel,
    extras: CreationExtras,
): TradesViewModel = TradesViewModel(tradesRepository, id, { mainViewModel.loadOverview() })

/**
 * info.brand must be a key known to Brands; an unknown key makes the !! throw a
 * NullPointerException before any token is sent.
 */
private fun connectAccount(mainViewModel: MainViewModel, id: Long, info: PortfolioInfo, token: String, live: Boolean) {
    val brand = Brands.byKey(info.brand)!!
    mainViewModel.connectToken(id, brand.broker, token, live)
}

/**
 * Clearing the target closes the rename dialog, and clearing the error means a reopened dialog
 * starts without the old message.
 */
private fun dismissRename(mainViewModel: MainViewModel, state: MutableState<Long?>) {
    setRenameTarget(state, null)
    mainViewModel.dismissRenameError()
}

/**
 * The broker list is read once, when the view model is created; later changes in state do not
 * reach an existing instance.
 */
private fun createAddPortfolioViewModel(
    marketRepository: MarketRepository,
    state: State<MainUiState>,
    extras: CreationExtras,
): AddPortfolioViewModel = AddPortfolioViewModel(
    marketRepository = marketRepository,
    brokers = mainUiState(state).brokers,
)

private fun handlePortfolioCreated(
    mainViewModel: MainViewModel,
    controller: NavHostController,
    state: MutableState<Boolean>,
    portfolio: PortfolioDto,
) {
    // The dialog is hidden first, then the view model is told about the new portfolio, then its
    // screen is opened.
    setCreateDialogVisible(state, false)
    mainViewModel.onPortfolioCreated(portfolio)
    openPortfolioScreen(controller, ScreenKey.portfolio(portfolio.id))
}

private fun handleRowSelected(
    controller: NavHostController,
    state: State<MainUiState>,
    accountsState: MutableState<List<String>>,
    selectedRowState: MutableState<Pair<Long, PositionRow>?>,
    name: String,
    row: PositionRow,
) {
    // A name that maps to no portfolio makes the tap do nothing.
    val portfolioId = mainUiState(state).view.portfolioId(name) ?: return
    val deposit = row.deposit
    // Deposit rows open the portfolio screen for that deposit; launchSingleTop stops repeated taps
    // from stacking copies of the same route.
    if (deposit != null) {
        controller.navigate(PortfolioRoute(portfolioId, deposit.id)) { launchSingleTop = true }
        return
    }
    setAccounts(accountsState, row.accounts)
    // The tapped row may lack fields, so the matching row (same group and key) is taken from the
    // portfolio's groups. If the groups are missing or no row matches, the tapped row is used.
    val siblings = mainUiState(state).view.groups(name)?.flatMap { it.rows }
    val fullRow = siblings?.firstOrNull { it.group == row.group && it.key == row.key } ?: row
    setSelectedRow(selectedRowState, portfolioId to fullRow)
}

@Composable
private fun mainContent(
    controller: NavHostController,
    values: PaddingValues,
    backdrop: Backdrop,
    onBackdropChange: (Backdrop) -> Unit,
    state: State<MainUiState>,
    actions1: PortfolioActions,
    depositsRepository: DepositsRepository,
    mainViewModel: MainViewModel,
    store: SettingsStore,
    actions2: PortfoliosActions,
    tradesRepository: TradesRepository,
    enabled: Boolean,
    onSettingsChange: (ModulePrefs) -> Unit,
    title: String,
    onProfileChange: (Brands.Profile?) -> Unit,
    expanded: Boolean,
    marketRepository: MarketRepository,
    refreshCounter: MutableIntState,
    calendarViewModel: CalendarViewModel,
) {
    // Only the top inset is applied here; the bottom padding is left to the screens.
    NavHost(
        navController = controller,
        startDestination = PortfolioTab,
        modifier = Modifier
            .padding(top = values.calculateTopPadding())
            .backdropSource(backdrop, InvestTheme.colors.bg),
    ) {
        // Each tab is its own navigation subgraph inside this single NavHost.
        navigation<PortfolioTab>(startDestination = AllAccountsRoute) {
            composable<AllAccountsRoute> { allAccountsEntry(actions1, state, this, it) }
            composable<PortfolioRoute> { portfolioEntry(actions1, mainViewModel, state, depositsRepository, store, this, it) }
            composable<PortfoliosRoute> { portfoliosEntry(actions2, state, this, it) }
            composable<TradesRoute> { tradesEntry(controller, mainViewModel, state, tradesRepository, this, it) }
            composable<DepositsRoute> { depositsEntry(controller, mainViewModel, depositsRepository, this, it) }
        }
        navigation<SettingsTab>(startDestination = SettingsRoute) {
            composable<SettingsRoute> {
                settingsEntry(
                    enabled,
                    onSettingsChange,
                    title,
                    onProfileChange,
                    expanded,
                    onBackdropChange,
                    controller,
                    marketRepository,
                    mainViewModel,
                    state,
                    this,
                    it,
                )
            }
            composable<ProfileRoute> { profileEntry(controller, mainViewModel, refreshCounter, state, this, it) }
        }
        navigation<AnalyticsTab>(startDestination = AnalyticsRoute) {
            // Analytics is fed from the overview state.
            composable<AnalyticsRoute> { AnalyticsScreen(mainUiState(state)) }
        }
        navigation<CalendarTab>(startDestination = CalendarRoute) {
            composable<CalendarRoute> {
                // Collection pauses while the lifecycle is below STARTED, so the calendar does not
                // update in the background.
                val calendarState by calendarViewModel.state.collectAsStateWithLifecycle()
                CalendarScreen(
                    viewModel = calendarViewModel,
                    state = calendarState,
                    accentByPortfolio = portfolioColors(mainUiState(state).view.portfolios, mainUiState(state).colorChoices),
                    hideSensitive = mainUiState(state).hidden,
                )
            }
        }
    }
}
