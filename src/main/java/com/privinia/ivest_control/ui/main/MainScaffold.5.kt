package com.privinia.ivest_control.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.privinia.ivest_control.data.repo.DepositsRepository
import com.privinia.ivest_control.data.repo.TradesRepository
import com.privinia.ivest_control.data.settings.SettingsStore
import com.privinia.ivest_control.ui.portfolio.AccountScreen
import com.privinia.ivest_control.ui.portfolio.AllAccountsScreen
import com.privinia.ivest_control.ui.portfolio.BankScreen
import com.privinia.ivest_control.ui.portfolio.DepositFormScreen
import com.privinia.ivest_control.ui.portfolio.DepositsViewModel
import com.privinia.ivest_control.ui.portfolio.PortfolioActions
import com.privinia.ivest_control.ui.portfolio.PortfoliosActions
import com.privinia.ivest_control.ui.portfolio.PortfoliosScreen
import com.privinia.ivest_control.ui.portfolio.TradesScreen
import com.privinia.ivest_control.ui.portfolio.TradesViewModel

// Composable destination content for the portfolio, portfolios, trades and deposit
// routes, together with the view model initializers they use.

@Composable
private fun allAccountsContent(actions: PortfolioActions, state: State<MainUiState>, scope: AnimatedContentScope, entry: NavBackStackEntry) { AllAccountsScreen(state.value, actions) }

@Composable
private fun portfolioContent(actions: PortfolioActions, model: MainViewModel, state: State<MainUiState>, repository: DepositsRepository, store: SettingsStore, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val args = entry.toRoute<PortfolioRoute>()
    val portfolioId = args.id
    val broker = state.value.view.nameById[portfolioId].orEmpty()
    // Only bank accounts get BankScreen; every other broker value, including one for an unknown
    // id, falls back to AccountScreen.
    if (state.value.view.broker(broker) == "bank") {
        // Keyed by portfolio id so each bank account keeps its own DepositsViewModel. The factory
        // runs only the first time a key is requested, so without the id every portfolio would
        // reuse the first instance.
        val depositsViewModel: DepositsViewModel =
            viewModel(
                key = "bank-$portfolioId",
                factory =
                    viewModelFactory {
                        // Any deposit change reloads the overview so balances shown on other
                        // screens stay current.
                        initializer { DepositsViewModel(repository = repository, portfolioId = portfolioId, onBalancesChanged = { model.loadOverview() }, store = store) }
                    },
            )
        val onUserFunc = model::onUserFunction
        BankScreen(
            state = state.value,
            portfolioId = portfolioId,
            actions = actions,
            vm = depositsViewModel,
            onViewChange = onUserFunc,
            viewAllId = args.editDeposit.takeIf { it >= 0L },
        )
    } else {
        AccountScreen(
            state = state.value,
            portfolioId = portfolioId,
            actions = actions,
        )
    }
}

@Composable
private fun portfoliosContent(actions: PortfoliosActions, state: State<MainUiState>, scope: AnimatedContentScope, entry: NavBackStackEntry) { PortfoliosScreen(state.value, actions) }

@Composable
private fun tradesContent(controller: NavHostController, model: MainViewModel, state: State<MainUiState>, repository: TradesRepository, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val args = entry.toRoute<TradesRoute>()
    val portfolioId = args.id
    // True when the account's broker is neither manual, bank nor unknown.
    val isBroker = state.value.view.broker(state.value.view.nameById[portfolioId].orEmpty()) !in listOf("manual", "bank", "")
    val addForm = args.add
    val tradesViewModel: TradesViewModel =
        viewModel(
            key = "trades-$portfolioId",
            factory =
                viewModelFactory {
                    // quantityGuard is fixed when the view model is first created for this key; a
                    // later change of broker does not reach an existing instance.
                    initializer { TradesViewModel(repository = repository, portfolioId = portfolioId, onBalancesChanged = { model.loadOverview() }, quantityGuard = isBroker) }
                },
        )
    val title = state.value.view.nameById[portfolioId].orEmpty()
    val onUserFunc = model::onUserFunction
        // Back pops only this entry, returning to whatever screen opened the trades list.
        TradesScreen(vm = tradesViewModel, title = title, hideValues = state.value.hidden, addForm = addForm, onBack = { controller.popBackStack() }, onViewChange = onUserFunc)
}

@Composable
private fun depositFormContent(controller: NavHostController, model: MainViewModel, repository: DepositsRepository, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val args = entry.toRoute<DepositsRoute>()
    val portfolioId = args.id
    val editId = args.editId
    // The key also carries editId, so editing deposit 5 and adding a new one (editId -1) get
    // separate view models and separate form state.
    val depositsViewModel: DepositsViewModel =
        viewModel(
            key = "deposit-form-$portfolioId-$editId",
            factory =
                viewModelFactory {
                    initializer { DepositsViewModel(repository = repository, portfolioId = portfolioId, onBalancesChanged = { model.loadOverview() }) }
                },
        )
    // A negative editId means no deposit to edit, so -1 becomes null before it reaches
    // DepositFormScreen.
    val resolvedEditId = editId.takeIf { it >= 0L }
    val onUserFunc = model::onUserFunction
        DepositFormScreen(vm = depositsViewModel, editId = resolvedEditId, onBack = { controller.popBackStack() }, onViewChange = onUserFunc)
}
