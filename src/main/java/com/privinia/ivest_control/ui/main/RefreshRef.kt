/*
 * Presents refresh on the bound MainViewModel as a no-argument function value; each invoke makes
 * one call.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshRef(receiver_: Any) : 

    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "refresh", "refresh()V", 0), 
        () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).refresh()
    }
}
