package com.privinia.ivest_control.ui.main

import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.rememberNavController
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.repo.DepositsRepository
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.data.repo.TradesRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.domain.calendar.CalendarModel
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import com.privinia.ivest_control.ui.portfolio.AddPortfolioSheet
import com.privinia.ivest_control.ui.portfolio.AddPortfolioViewModel
import com.privinia.ivest_control.ui.portfolio.EditAccountSheet
import com.privinia.ivest_control.ui.portfolio.EditPositionSheet
import com.privinia.ivest_control.ui.portfolio.LocalBondCoupons
import com.privinia.ivest_control.ui.portfolio.LocalBottomInset
import com.privinia.ivest_control.ui.portfolio.PortfolioActions
import com.privinia.ivest_control.ui.portfolio.PortfolioDialogs
import com.privinia.ivest_control.ui.portfolio.PortfoliosActions
import com.privinia.ivest_control.ui.portfolio.TradesViewModel
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Hosts the navigation suite, the shared view models and the sheets drawn over every screen. The
 * sheet flags are plain remember state, so an open sheet closes when the activity is recreated.
 */
@Composable
@RequiresApi(android.os.Build.VERSION_CODES.O)
fun MainScaffold(
    deposits: DepositsRepository,
    trades: TradesRepository,
    settings: SettingsStore,
    market: MarketRepository,
    onOpenAppSettings: () -> Unit,
    selectedTab: MutableIntState,
) {
    val controller = rememberNavController()
    val backdrop = rememberBackdrop()
    val calendarViewModel: CalendarViewModel = viewModel()
    val calendarState by calendarViewModel.state.collectAsState()
    // The factory only runs when no MainViewModel exists yet in the store, so the repositories
    // passed on later compositions are not used.
    val factory = rememberMainFactory(deposits, trades, settings, market)
    val model: MainViewModel = viewModel(factory = factory)
    val state by model.state.collectAsState()
    var addSheetOpen by remember { mutableStateOf(false) }
    // Holds the portfolio id and the position row being edited. Null means the edit sheet is
    // closed.
    var editPosition by remember { mutableStateOf<Pair<Long, PositionRow>?>(null) }
    var stateNames by remember { mutableStateOf(emptyList<String>()) }
    // Модалка настроек аккаунта: id открытого портфеля или null.
    var accountEditId by remember { mutableStateOf<Long?>(null) }

    val scaffoldContent =
        @Composable { padding: PaddingValues ->
            val portfolioActions =
                remember(model, controller) {
                    // Keyed by model and controller, so the callbacks are rebuilt only when one of
                    // those changes, not on every state update.
                    PortfoliosActions(
                        onOpenAdd = { addSheetOpen = true },
                        onOpenPortfolio = { id -> controller.navigate(PortfolioRoute(id)) },
                        onStatus = model::status,
                        onSync = model::sync,
                        onRetry = model::retryFailed,
                        onDismissSyncPrompt = model::dismissSyncPrompt,
                        onDismissReport = model::dismissReport,
                        onVerifyToken = model::verifyToken,
                        onConfirmSync = model::confirmSync,
                        onToggleManual = model::togglePlanSelected,
                    )
                }
            // Диалоги обновления/скана.
            PortfolioDialogs(state, portfolioActions)

            // Редактирование позиции поверх текущего экрана.
            editPosition?.let { (portfolioId, row) ->
                val tradesVm =
                    viewModel<TradesViewModel>(
                        key = "edit-$portfolioId",
                        factory = viewModelFactory {
                            // The key is per portfolio, so reopening the same portfolio reuses its
                            // TradesViewModel. Switching broker changes portfolioId and so creates
                            // another one. The initializer runs only on first creation for a key.
                            initializer { TradesViewModel(trades, portfolioId, model) }
                        },
                    )
                EditPositionSheet(
                    row = row,
                    vm = tradesVm,
                    onDismiss = { editPosition = null; stateNames = emptyList() },
                    onEditContribution = model::editManualContribution,
                    balNames = stateNames,
                    broker = state.view.nameById[portfolioId],
                    onEditBroker = { name: String ->
                        val pid = state.view.portfolioId(name)
                        if (pid != null) {
                            // Ключ group|key стабилен: берём свежую версию строки у выбранного брокера, если она есть.
                            val fresh = state.view.groups(name)?.flatMap { it.rows }
                                ?.firstOrNull { it.group == row.group && it.key == row.key } ?: row
                            // An unknown broker name leaves the sheet as it is. A row missing at
                            // the new broker falls back to the current row.
                            editPosition = pid to fresh
                        }
                    },
                )
            }
            // Настройки аккаунта; если портфель исчез — модалка закрывается.
            accountEditId?.let { portfolioId ->
                val portfolio = state.view.portfolios.firstOrNull { it.id == portfolioId }
                // The portfolio can vanish while the sheet is open, for example after a disconnect
                // or a refresh.
                if (portfolio != null) {
                    val color = state.colorChoices[portfolioId]
                    // Never -1, because the portfolio was taken from this same list.
                    val index = state.view.portfolios.indexOf(portfolio)
                    // An unknown brand key gives a null broker, so no disconnect action is
                    // offered.
                    val brandBroker = Brands.byKey(portfolio.brand)?.broker
                    // broker отдаётся только ручным аккаунтам токенных брокеров.
                    val disconnectBroker = if (brandBroker != null && portfolio.broker == "manual" && brandBroker in Brands.TOKEN_BROKERS) {
                        brandBroker
                    } else {
                        null
                    }
                    // Dismiss also clears the rename error, so the next opening does not show a
                    // stale error.
                    EditAccountSheet(
                        portfolio = portfolio,
                        color = color,
                        index = index,
                        renameBusy = state.renameBusy,
                        renameError = state.renameError,
                        onColor = { c: PortfolioColor -> model.setColor(portfolioId, c) },
                        onRename = { name: String -> model.renamePortfolio(portfolioId, name) },
                        onDismiss = { accountEditId = null; model.clearRenameError() },
                        broker = disconnectBroker,
                        onDisconnect = { token: String, rotate: Boolean -> model.reconnectPortfolio(portfolioId, portfolio.brand, token, rotate) },
                    )
                } else {
                    // Writing state during composition triggers another pass, and on that pass
                    // this block is skipped.
                    accountEditId = null
                }
            }
            // Шторка добавления аккаунта.
            if (addSheetOpen) {
                // Новый ключ при каждом открытии шторки — свежий VM.
                val addKey = rememberSaveable(addSheetOpen) { UUID.randomUUID().toString() }
                // rememberSaveable keeps the key across recreation while the sheet stays open, so
                // the same view model continues. Once the sheet closes, the saved key is dropped.
                val addPortfolioVm = viewModel<AddPortfolioViewModel>(
                    key = "add-$addKey",
                    factory = viewModelFactory {
                        // brandLogos is captured once when the view model is created. Later
                        // updates reach the sheet only through the brandLogos parameter.
                        initializer {
                            AddPortfolioViewModel(
                                market = market,
                                logos = state.brandLogos,
                            )
                        }
                    },
                )
                // The sheet closes before navigating, and launchSingleTop keeps a repeated connect
                // from stacking the same route twice.
                val onConnectPortfolio = { dto: PortfolioDto ->
                    addSheetOpen = false
                    model.refresh()
                    controller.navigate(PortfolioRoute(dto.id)) { launchSingleTop = true }
                }
                AddPortfolioSheet(
                    vm = addPortfolioVm,
                    onConnect = onConnectPortfolio,
                    onDisconnect = model::disconnectPortfolio,
                    onDismiss = { addSheetOpen = false },
                    brandLogos = state.brandLogos,
                )
            }
            // Общее действие экранов: навигация, обновление, редактирование позиций.
            val actions = remember(model, controller) {
                // These lambdas read state through its delegate when they are called, so they see
                // the current value even though the object is remembered.
                PortfolioActions(
                    onStatus = model::status,
                    onRefresh = model::refresh,
                    onSync = model::sync,
                    onOpenPortfolio = { id -> controller.navigate(PortfolioRoute(id)) },
                    onBack = { if (!controller.popBackStack()) controller.navigate(AllAccountsRoute) },
                    onRetry = model::retryFailed,
                    onDismissReport = model::dismissReport,
                    onVerifyToken = model::verifyToken,
                    onConfirmSync = model::confirmSync,
                    onOpenTradesAsset = { id, openBuy -> controller.navigate(TradesRoute(id, openBuy)) { launchSingleTop = true } },
                    onOpenDepositsAsset = { id, openBuy -> controller.navigate(DepositsRoute(id, openBuy)) { launchSingleTop = true } },
                    onEditPosition = { id, row -> editPosition = id to row },
                    onOpenAssets = { kind, groupKey ->
                        controller.navigate(
                            AssetsRoute(
                                kinds = listOf(kind),
                                pid = state.global.portfolios.firstOrNull()?.id,
                                counts = emptyList(),
                                insight = null,
                                groupKey = groupKey,
                            ),
                        ) { launchSingleTop = true }
                    },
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
            PortfolioScaffoldBody(
                navController = controller,
                modifier = Modifier.fillMaxSize().padding(padding),
                backdrop = backdrop,
                onDismissBackdrop = backdrop::reset,
                mainState = state,
                portfolioActions = portfolioActions,
                deposits = deposits,
                actions = actions,
                onOpenAppSettings = onOpenAppSettings,
                market = market,
                topLevelDestinations = TopLevelDestinations,
                selectedDestination = selectedTab,
            )
            }
        }

    // Chooses bar, rail or drawer layout from the current window size. It is recomputed when the
    // window changes.
    @OptIn(ExperimentalMaterial3AdaptiveApi::class)
    val layoutType =
        NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(currentWindowAdaptiveInfo())
    // The backdrop modifier sits on the outer Box, so it covers the navigation items as well as
    // the content.
    Box(Modifier.fillMaxSize().then(backdrop.modifier)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            navigationSuiteItems = {
                val rtl = com.privinia.ivest_control.ui.components.isRtlLocale()
                TopLevelDestinations.forEachIndexed { index, dest ->
                    item(
                        selected = selectedTab.intValue == index,
                        onClick = { selectedTab.intValue = index },
                        icon = { TabIcon(dest, rtl, 0) },
                        label = { TabLabel(dest, rtl) },
                    )
                }
                val rtlDirect = com.privinia.ivest_control.ui.components.isRtlLocale()
                com.privinia.ivest_control.ui.settings.directSettingsTab(state.global.pro) { m ->
                    val scope = rememberCoroutineScope()
                    // This may be null. When present, it runs before Pro opens, so the settings
                    // screen is closed first. In RTL the highlight is launched in a scope tied to
                    // this item, and it is cancelled if the item leaves composition.
                    val backFn = com.privinia.ivest_control.ui.LocalSettingsBack.current
                    item(
                        selected = false,
                        onClick = {
                            backFn?.invoke()
                            if (rtlDirect)
                                scope.launch { model.highlightProAndOpenPro() }
                            else
                                model.openPro()
                        },
                        icon = { TabIcon(dest = null, rtl = rtlDirect, direct = m) },
                        label = { TabLabel(dest = null, rtl = rtlDirect, direct = m) },
                    )
                }
            },
            layoutType = layoutType,
        ) { scaffoldContent(it) }
    }
}
