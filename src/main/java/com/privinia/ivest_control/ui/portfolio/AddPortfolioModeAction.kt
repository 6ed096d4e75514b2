/*
 * Function object that hands each ConnectMode it receives to setMode.
 */
package com.privinia.ivest_control.ui.portfolio

internal class AddPortfolioModeAction(
    private val viewModel: AddPortfolioViewModel,
) : (ConnectMode) -> Unit {
    override fun invoke(mode: ConnectMode) {
        viewModel.setMode(mode)
    }
}
