/*
 * Binds askForgetToken to a MainViewModel receiver and presents it as a (Long) function; each
 * invoke forwards its argument unchanged.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskForgetTokenRef(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "askForgetToken", "askForgetToken(J)V", 0), 
        (Long) -> Any? {

    override fun invoke(p1: Long) {
        (this.receiver as MainViewModel).askForgetToken(p1)
    }
}
