/*
 * Turns cancelLogout on a bound MainViewModel into a no-argument function value, forwarding each
 * invoke directly.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelLogoutRef(receiver_: Any) : 

    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "cancelLogout", "cancelLogout()V", 0), 
        () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).cancelLogout()
    }
}
