/*
 * Exposes TradesViewModel.dismissImportResult as a no-argument callable bound to one view model.
 */
package com.privinia.ivest_control.ui.portfolio

internal class DismissImportResultAction(private val vm: TradesViewModel) : (() -> Unit) {
    override fun invoke() = vm.dismissImportResult()
}
