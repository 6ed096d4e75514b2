/*
 * Bound reference to askDelete; invoke casts the stored receiver to MainViewModel and forwards the
 * Long unchanged.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskDeleteRef2(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "askDelete", "askDelete(J)V", 0), 
        (Long) -> Any? {

    override fun invoke(p1: Long) {
        (this.receiver as MainViewModel).askDelete(p1)
    }
}
