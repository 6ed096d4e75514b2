/*
 * Forwards a sort key string to DepositsViewModel.setSort as a callback.
 */
package com.privinia.ivest_control.ui.portfolio

private class BankScreenSetSort(private val viewModel: DepositsViewModel) : (String) -> Unit {
  override fun invoke(sort: String) = viewModel.setSort(sort)
}
