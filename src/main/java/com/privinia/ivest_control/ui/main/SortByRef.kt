package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * "(I)V" means one Int argument; changing sortBy's parameter type needs this updated.
 */
internal class SortByRef(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "sortBy", "sortBy(I)V", 0), 
        (Int) -> Any? {

    override fun invoke(p1: Int) {
        (this.receiver as MainViewModel).sortBy(p1)
    }
}
