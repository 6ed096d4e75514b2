/*
 * No-argument callback forwarding each call to DepositsViewModel.deleteConfirmed.
 */
package com.privinia.ivest_control.ui.portfolio

private class DeleteAskDeleteConfirmed(private val viewModel: DepositsViewModel) : () -> Unit {
  override fun invoke() = viewModel.deleteConfirmed()
}
