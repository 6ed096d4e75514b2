/*
 * Bound no-argument reference to cancelForgetToken; the stored receiver must be a MainViewModel,
 * or the cast in invoke throws.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelForgetTokenRef(receiver_: Any) : 
    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "cancelForgetToken", "cancelForgetToken()V", 0), 
    () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).cancelForgetToken()
    }
}
