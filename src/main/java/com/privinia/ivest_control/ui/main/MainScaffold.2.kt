package com.privinia.ivest_control.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.ui.components.Backdrop
import com.privinia.ivest_control.ui.components.frostedGlass
import com.privinia.ivest_control.ui.components.softBottomBlur
import com.privinia.ivest_control.ui.theme.InvestTheme

private fun readTabIndex(holder: MutableIntState): Int =
    holder.intValue

private fun readKeys(holder: MutableState<List<String>>): List<String> =
    holder.value

private fun readPortfolios(holder: MutableState<List<PortfolioInfo>?>): List<PortfolioInfo>? =
    holder.value

private fun writeFlag(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readFlag(holder: MutableState<Boolean>): Boolean =
    holder.value

private fun readPortfolioId(holder: MutableState<Long?>): Long? =
    holder.value

private fun readPortfolioKey(holder: MutableState<String>): String =
    holder.value

private fun readSelectedIndex(holder: MutableIntState): Int =
    holder.intValue

private fun readSelectedPosition(holder: MutableState<Pair<Long, PositionRow>?>): Pair<Long, PositionRow>? =
    holder.value

@Composable
private fun BottomNavigationBar(
    backdrop: Backdrop,
    controller: NavHostController,
    isCalendar: Boolean,
    isSettings: Boolean,
    isAnalytics: Boolean,
) {
    val navShape = RoundedCornerShape(24.dp)
    // softBottomBlur comes before navigationBarsPadding, so the blur also covers the system
    // navigation bar area under the floating bar.
    Box(
        Modifier
            .fillMaxWidth()
            .softBottomBlur(backdrop = backdrop)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The shadow is drawn before the clip, and with clip = false, so it stays outside the
        // rounded shape. The transparent container and zero tonal elevation let the frostedGlass
        // tint show through. Insets are zero because the outer Box already applies navigation bar
        // padding.
        NavigationBar(
            modifier = Modifier
                .shadow(
                    elevation = 10.dp,
                    shape = navShape,
                    clip = false,
                )
                .clip(navShape)
                .frostedGlass(backdrop = backdrop, tint = InvestTheme.colors.nav)
                .border(1.dp, InvestTheme.colors.border, navShape),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
        ) {
            // "All" is marked selected whenever none of the other three tab flags is set.
            val onPortfolio = !isCalendar && !isSettings && !isAnalytics

            NavigationBarItem(
                selected = onPortfolio,
                onClick = { openTab(controller, PortfolioTab) },
                icon = { Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null) },
                label = { Text("All") },
            )

            NavigationBarItem(
                selected = isAnalytics,
                onClick = { openTab(controller, AnalyticsTab) },
                icon = { Icon(Icons.Filled.ShowChart, contentDescription = null) },
                label = { Text("Analytics") },
            )

            NavigationBarItem(
                selected = isCalendar,
                onClick = { openTab(controller, CalendarTab) },
                icon = { Icon(Icons.Filled.CalendarMonth, contentDescription = null) },
                label = { Text("Calendar") },
            )

            NavigationBarItem(
                selected = isSettings,
                onClick = { openTab(controller, SettingsTab) },
                icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                label = { Text("Settings") },
            )
        }
    }
}

@Composable
private fun MainScaffoldContent(
    controller: NavHostController,
    repository: MarketRepository,
    sheetOpenState: MutableState<Boolean>,
    model: MainViewModel,
    destination: NavDestination?,
    portfolioIdState: MutableState<Long?>,
    portfolioKeyState: MutableState<String>,
    tabIndexState: MutableIntState,
    isCalendar: Boolean,
    isSettings: Boolean,
    isAnalytics: Boolean,
    uiState: State<MainUiState>,
) {
    val currentState = uiState.value

    val onPortfolioSelected: (String) -> Unit = { key ->
        openPortfolioScreen(controller, key)
    }

    val onOpenSheet = { sheetOpenState.value = true }
    val onTogglePrivacy = { model.togglePrivacy() }
    // The id is re-derived from the current portfolio key, not simply cleared.
    val onClearPortfolio = {
        portfolioIdState.value = ScreenKey.portfolioId(readPortfolioKey(portfolioKeyState))
    }
    // This is remembered per repository, so TopBar gets a stable lambda. The String argument is
    // ignored. Portfolios are refreshed before known tickers, and the two calls run one after the
    // other.
    val onAddTx = remember<suspend (String, Boolean) -> Unit>(repository) {
        { _, silent ->
            repository.refreshPortfolios(silent = silent)
            repository.refreshKnownTickers()
        }
    }
    // This is remembered without keys, so the same lambda is kept across recompositions. It always
    // resets the movers window to index 0.
    val resetMoversWindow = remember {
        { writeTabIndex(tabIndexState, 0) }
    }

    val tab = readPortfolioKey(portfolioKeyState)
    // The calendar, settings and analytics screens replace the portfolio key shown in the top bar.
    // The real key is still passed separately as tab.
    val topBarPortfolioKey = when {
        isCalendar -> "calendar"
        isSettings -> "settings"
        isAnalytics -> "analytics"
        else -> readPortfolioKey(portfolioKeyState)
    }
    // A back action is offered only on portfolio screens other than the all-accounts list.
    val showBack = !isCalendar && !isSettings && !isAnalytics &&
        destination?.hasRoute(AllAccountsRoute::class) == false

    // The back action first tries to pop the back stack. If popBackStack returns false because
    // there is nothing to pop, it navigates to AllAccountsRoute instead. When the destination is
    // null, showBack is false, because null == false does not hold.
    TopBar(
        currentState,
        tab,
        topBarPortfolioKey,
        onPortfolioSelected,
        onOpenSheet,
        onTogglePrivacy,
        onClearPortfolio,
        if (showBack) ({ if (!controller.popBackStack()) controller.navigate(AllAccountsRoute) }) else null,
        onAddTx,
        readTabIndex(tabIndexState),
        resetMoversWindow,
    )
}
