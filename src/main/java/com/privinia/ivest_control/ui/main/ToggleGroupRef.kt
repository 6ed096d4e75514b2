/*
 * Presents toggleGroup of a bound MainViewModel as a (String, String) function value with arity 2.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleGroupRef(receiver_: Any) : 

    FunctionReferenceImpl(2, receiver_, MainViewModel::class.java, "toggleGroup", "toggleGroup(Ljava/lang/String;Ljava/lang/String;)V", 0), 
        (String, String) -> Any? {

    /**
     * The receiver is cast, then both strings are passed in the same order they arrive.
     */
    override fun invoke(p1: String, p2: String) {
        (this.receiver as MainViewModel).toggleGroup(p1, p2)
    }
}
