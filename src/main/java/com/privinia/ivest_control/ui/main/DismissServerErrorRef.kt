/*
 * Presents dismissServerError on the bound MainViewModel as a no-argument function value,
 * forwarding each call directly.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissServerErrorRef(receiver_: Any) : 
    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "dismissServerError", "dismissServerError()V", 0), 
    () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).dismissServerError()
    }
}
