/*
 * Function object that passes each Regime it receives to onRegime.
 */
package com.privinia.ivest_control.ui.portfolio

internal class AddPortfolioRegimeAction(
    private val viewModel: AddPortfolioViewModel,
) : (Regime) -> Unit {
    override fun invoke(regime: Regime) {
        viewModel.onRegime(regime)
    }
}
