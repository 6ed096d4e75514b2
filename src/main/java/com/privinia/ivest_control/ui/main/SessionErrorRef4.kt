/*
 * Presents MainViewModel.onSessionError as an (ApiError) function value bound to the receiver
 * passed in; each invoke forwards one error.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.api.ApiError
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SessionErrorRef4(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "onSessionError", "onSessionError(Lcom/privinia/ivest_control/data/api/ApiError;)V", 0), 
        (ApiError) -> Any? {

    /**
     * The result is Unit, which satisfies the declared Any? return type of the function interface.
     */
    override fun invoke(p1: ApiError) {
        (this.receiver as MainViewModel).onSessionError(p1)
    }
}
