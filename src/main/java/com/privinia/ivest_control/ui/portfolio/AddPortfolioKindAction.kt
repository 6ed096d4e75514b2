/*
 * Adapts the view model to a function of PortfolioKind; each call passes the kind, unchanged, to
 * onKind.
 */
package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.catalog.PortfolioKind

internal class AddPortfolioKindAction(
    private val viewModel: AddPortfolioViewModel,
) : (PortfolioKind) -> Unit {
    override fun invoke(kind: PortfolioKind) {
        viewModel.onKind(kind)
    }
}
