/*
 * No-argument function value that calls logout on the bound MainViewModel receiver.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LogoutRef(receiver_: Any) : 

    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "logout", "logout()V", 0), 
        () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).logout()
    }
}
