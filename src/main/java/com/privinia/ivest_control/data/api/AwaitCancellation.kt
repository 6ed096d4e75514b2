/*
 * Ties a coroutine's cancellation to its OkHttp call: whenever the handler fires, for any cause,
 * the call is cancelled.
 */
package com.privinia.ivest_control.data.api

import okhttp3.Call

internal class AwaitCancellation(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Cancelling the awaiting coroutine cancels the HTTP call.
        call.cancel()
    }
}
