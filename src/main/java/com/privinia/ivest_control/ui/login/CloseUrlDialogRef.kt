/*
 * Exposes closeUrlDialog of a given LoginViewModel as a bound, zero-argument function value.
 */
package com.privinia.ivest_control.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseUrlDialogRef(receiver: Any) : FunctionReferenceImpl(0, receiver, LoginViewModel::class.java, "closeUrlDialog", "closeUrlDialog()V", 0), () -> Any? {
    /**
     * The receiver must be a LoginViewModel, or the cast throws.
     */
    override fun invoke() {
        (receiver as LoginViewModel).closeUrlDialog()
    }
}
