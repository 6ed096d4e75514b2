/*
 * Wraps deleteConfirmed of a bound MainViewModel as a no-argument function; the receiver is cast
 * on every invoke.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteConfirmedRef(receiver_: Any) : 
    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "deleteConfirmed", "deleteConfirmed()V", 0), 
    () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).deleteConfirmed()
    }
}
