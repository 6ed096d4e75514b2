package com.privinia.ivest_control.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.ui.login.privacyUrl
import com.privinia.ivest_control.ui.settings.ProfileScreen
import com.privinia.ivest_control.ui.settings.SettingsScreen

/**
 * The callbacks are remembered against nav, repository and intents, so recomposition reuses them
 * until one of those changes.
 */
private fun SettingsScreenContent(
    isDark: Boolean,
    onToggleTheme: (Boolean) -> Unit,
    yandexToken: String,
    onSaveYandexToken: (String) -> Unit,
    optionEnabled: Boolean,
    onToggleOption: (Boolean) -> Unit,
    nav: NavHostController,
    repository: MarketRepository,
    intents: MainViewModel,
    uiState: State<MainUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val user = uiState.value.user
    val onProfile = remember<() -> Unit>(nav) { { nav.navigate(ProfileRoute) { launchSingleTop = true } } }
    val serverUrl = privacyUrl(repository.serverUrl)
    val portfolios = uiState.value.view.portfolios.map { it.id to it.name }
    val onRefresh = remember<suspend (Long, String) -> Unit>(repository) {
        { portfolioId, value -> repository.refreshPortfolio(portfolioId, value) }
    }
    val tokenPortfolios = uiState.value.view.portfolios
        .filter { it.broker in Brands.TOKEN_BROKERS }.map { it.id to it.name }
    val onActions = remember(intents) { intents::selectTokenPortfolio }
    SettingsScreen(user, isDark, onToggleTheme, yandexToken,
        onSaveYandexToken, optionEnabled, onToggleOption, onProfile, serverUrl, portfolios,
        onRefresh, tokenPortfolios, onActions)
}

private fun ProfileScreenContent(
    nav: NavHostController,
    intents: MainViewModel,
    tabIndex: MutableIntState,
    uiState: State<MainUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileScreen(uiState.value.user, remember<() -> Unit>(nav) { { nav.popBackStack() } },
        remember(intents) { intents::logout },
        remember<() -> Unit>(tabIndex) { { tabIndex.intValue = tabIndex.intValue + 1 } })
}

/**
 * The tab is reset to 0 before onAction runs, so the action already sees the first tab.
 */
private fun resetTabAndRun(onAction: () -> Unit, tabIndex: MutableIntState): () -> Unit = {
    tabIndex.intValue = 0
    onAction()
}

/**
 * The picker is cleared before navigating, so it is closed once the trades screen opens.
 */
private fun openTradesFor(
    nav: NavHostController,
    portfolio: PortfolioInfo,
    tradePicker: MutableState<List<PortfolioInfo>?>,
): () -> Unit = {
    tradePicker.value = null
    nav.navigate(TradesRoute(portfolio.id, true)) { launchSingleTop = true }
}

@Composable
private fun TopTextButton(intents: MainViewModel) {
    TextButton(onClick = remember(intents) { intents::confirmRefresh }) { Text("OK") }
}

@Composable
private fun SecondTextButton(intents: MainViewModel) {
    TextButton(onClick = remember(intents) { intents::dismissRefresh }) { Text("Cancel") }
}

// MARK: - Navigation helpers

private fun NavHostController.openTab(tab: Any) {
    navigate(tab) {
        // Popping to the graph's start destination keeps switching tabs from piling up entries,
        // and saveState keeps the left tab's own stack so restoreState can bring it back on
        // return.
        popUpTo(graph.findStartDestination().id) {
            saveState = true
        }
        // A repeat tap on the current tab reuses its entry instead of stacking a copy.
        launchSingleTop = true
        restoreState = true
    }
}

private fun NavHostController.openPortfolioScreen(key: String) {
    // A key carrying a portfolio id is checked first, so it wins over the named "portfolios" key.
    val portfolioId = ScreenKey.portfolioId(key)
    if (portfolioId != null) {
        navigate(PortfolioRoute(portfolioId)) { launchSingleTop = true }
        return
    }
    if (key == "portfolios") {
        navigate(PortfoliosRoute) { launchSingleTop = true }
        return
    }
    // Any other key lands on AllAccountsRoute; non-inclusive popUpTo drops screens above an
    // existing AllAccountsRoute entry but keeps that entry.
    navigate(AllAccountsRoute) { popUpTo(AllAccountsRoute) { inclusive = false }; launchSingleTop = true }
}
