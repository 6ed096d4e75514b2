/*
 * Bound reference to onSessionError; invoke hands the ApiError straight to the MainViewModel
 * stored as the receiver at construction.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.api.ApiError
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SessionErrorRef3(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "onSessionError", "onSessionError(Lcom/privinia/ivest_control/data/api/ApiError;)V", 0), 
        (ApiError) -> Any? {

    /**
     * Nothing is done beyond the cast and the single forwarded call.
     */
    override fun invoke(p1: ApiError) {
        (this.receiver as MainViewModel).onSessionError(p1)
    }
}
