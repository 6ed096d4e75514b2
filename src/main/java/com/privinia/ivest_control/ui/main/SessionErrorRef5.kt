/*
 * One-argument bound reference to onSessionError; FunctionReferenceImpl records arity, receiver,
 * owner class, name and the ApiError signature.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.api.ApiError
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SessionErrorRef5(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "onSessionError", "onSessionError(Lcom/privinia/ivest_control/data/api/ApiError;)V", 0), 
        (ApiError) -> Any? {

    /**
     * The receiver is cast on each call and the error is forwarded unchanged.
     */
    override fun invoke(p1: ApiError) {
        (this.receiver as MainViewModel).onSessionError(p1)
    }
}
