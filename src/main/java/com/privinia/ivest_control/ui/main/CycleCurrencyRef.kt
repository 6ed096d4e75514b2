/*
 * No-argument function value that calls cycleCurrency on the MainViewModel passed to the
 * constructor.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CycleCurrencyRef(receiver_: Any) : 
    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "cycleCurrency", "cycleCurrency()V", 0),
    () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).cycleCurrency()
    }
}
