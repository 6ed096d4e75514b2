/*
 * Exposes TradesViewModel.cancelDelete as a no-argument callable bound to one view model.
 */
package com.privinia.ivest_control.ui.portfolio

internal class CancelDeleteAction(private val vm: TradesViewModel) : (() -> Unit) {
    override fun invoke() = vm.cancelDelete()
}
