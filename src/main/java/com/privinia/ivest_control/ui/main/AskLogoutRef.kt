/*
 * Zero-argument function value that calls askLogout on the MainViewModel receiver supplied when
 * the reference was built.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskLogoutRef(receiver_: Any) : 

    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "askLogout", "askLogout()V", 0), 
        () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).askLogout()
    }
}
