/*
 * Wraps DepositsViewModel.dismissError as a no-argument callback object.
 */
package com.privinia.ivest_control.ui.portfolio

private class DepositFormSheetDismissError(private val viewModel: DepositsViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissError()
}
