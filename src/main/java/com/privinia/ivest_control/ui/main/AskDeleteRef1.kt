/*
 * Exposes MainViewModel.askDelete as a one-argument function value, bound to the receiver given at
 * construction.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskDeleteRef1(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "askDelete", "askDelete(J)V", 0), 
        (Long) -> Any? {

    /**
     * The receiver is cast on every call, so a receiver that is not a MainViewModel fails here.
     */
    override fun invoke(p1: Long) {
        (this.receiver as MainViewModel).askDelete(p1)
    }
}
