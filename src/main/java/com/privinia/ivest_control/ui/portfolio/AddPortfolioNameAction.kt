/*
 * Function object that passes each name string, unchanged, to onName.
 */
package com.privinia.ivest_control.ui.portfolio

internal class AddPortfolioNameAction(
    private val viewModel: AddPortfolioViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onName(name)
    }
}
