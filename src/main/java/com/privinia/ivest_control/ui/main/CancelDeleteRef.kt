/*
 * Presents cancelDelete of a bound MainViewModel as a no-argument function; invoke casts the
 * receiver before calling.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelDeleteRef(receiver_: Any) : 
    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "cancelDelete", "cancelDelete()V", 0), 
    () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).cancelDelete()
    }
}
