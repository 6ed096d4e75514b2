/*
 * Wraps onSessionError of a bound MainViewModel as an (ApiError) function; invoke casts the
 * receiver and forwards the error unchanged.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.api.ApiError
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single ApiError parameter named in the recorded JVM signature.
 */
internal class SessionErrorRef1(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "onSessionError", "onSessionError(Lcom/privinia/ivest_control/data/api/ApiError;)V", 0), 
        (ApiError) -> Any? {

    override fun invoke(p1: ApiError) {
        (this.receiver as MainViewModel).onSessionError(p1)
    }
}
