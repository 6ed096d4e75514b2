/*
 * No-argument function object; each call runs toggleTokenVisible on the view model.
 */
package com.privinia.ivest_control.ui.portfolio

internal class ToggleTokenVisibleAction(
    private val viewModel: AddPortfolioViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTokenVisible()
    }
}
