/*
 * Two-argument bound reference to move; the J and Z in the signature match the Long and Boolean
 * parameters.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MoveRef(receiver_: Any) : 
    FunctionReferenceImpl(2, receiver_, MainViewModel::class.java, "move", "move(JZ)V", 0),
    (Long, Boolean) -> Any? {

    /**
     * Both arguments reach MainViewModel.move in the same order they arrive.
     */
    override fun invoke(p1: Long, p2: Boolean) {
        (this.receiver as MainViewModel).move(p1, p2)
    }
}
