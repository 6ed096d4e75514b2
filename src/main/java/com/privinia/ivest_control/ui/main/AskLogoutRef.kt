package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches askLogout(); the receiver type is only checked at invoke.
 */
internal class AskLogoutRef(receiver_: Any) : 

    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "askLogout", "askLogout()V", 0), 
        () -> Unit {

    override fun invoke() {
        (this.receiver as MainViewModel).askLogout()
    }
}
