/*
 * No-argument callback forwarding each call to DepositsViewModel.cancelDelete.
 */
package com.privinia.ivest_control.ui.portfolio

private class DeleteAskCancelDelete(private val viewModel: DepositsViewModel) : () -> Unit {
  override fun invoke() = viewModel.cancelDelete()
}
