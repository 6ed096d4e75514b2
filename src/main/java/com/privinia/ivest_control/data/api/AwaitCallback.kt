/*
 * Bridges an OkHttp async callback to a suspended coroutine. A response resumes the continuation
 * with its status and a body read through ApiClient.readLimited. A transport failure resumes it
 * with the exception.
 */
package com.privinia.ivest_control.data.api

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AwaitCallback(
    private val cont: CancellableContinuation<ApiClient.HttpResult>,
    private val client: ApiClient,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Cancelled calls land here too; a continuation that is no longer
        // active is left alone.
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response even when reading the body throws, and that throw then goes
            // to the catch below.
            val r = response.use {
                ApiClient.HttpResult(it.code, with(client) { it.readLimited() })
            }
            cont.resume(r)
        } catch (e: Throwable) {
            if (cont.isActive) cont.resumeWithException(e)
        }
    }
}
