/*
 * No-argument function object; each call triggers the view model's submit.
 */
package com.privinia.ivest_control.ui.portfolio

internal class AddPortfolioSubmitAction(
    private val viewModel: AddPortfolioViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
