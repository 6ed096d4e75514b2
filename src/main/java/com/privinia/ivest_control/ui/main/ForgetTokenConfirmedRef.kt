/*
 * Binds forgetTokenConfirmed to a MainViewModel and exposes it as a (Boolean) function; the Z in
 * the recorded signature marks that Boolean parameter.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ForgetTokenConfirmedRef(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "forgetTokenConfirmed", "forgetTokenConfirmed(Z)V", 0), 
        (Boolean) -> Any? {

    override fun invoke(p1: Boolean) {
        (this.receiver as MainViewModel).forgetTokenConfirmed(p1)
    }
}
