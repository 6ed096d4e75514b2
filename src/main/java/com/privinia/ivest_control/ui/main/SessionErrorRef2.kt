/*
 * Binds onSessionError on a MainViewModel receiver and presents it as a one-argument function
 * taking an ApiError, forwarding it unchanged.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.api.ApiError
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SessionErrorRef2(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "onSessionError", "onSessionError(Lcom/privinia/ivest_control/data/api/ApiError;)V", 0), 
        (ApiError) -> Any? {

    /**
     * A receiver that is not a MainViewModel makes this cast throw before onSessionError runs.
     */
    override fun invoke(p1: ApiError) {
        (this.receiver as MainViewModel).onSessionError(p1)
    }
}
