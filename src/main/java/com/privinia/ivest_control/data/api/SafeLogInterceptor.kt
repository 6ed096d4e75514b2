/*
 * Logs each answered request as method, path, status and time. Headers (the bearer token), the
 * query and the bodies are never logged; failures are logged by ApiClient.
 */
package com.privinia.ivest_control.data.api

import okhttp3.Interceptor
import okhttp3.Response

class SafeLogInterceptor(private val log: (String) -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val t0 = System.nanoTime()
        val response = chain.proceed(request)
        log("${request.method} ${request.url.encodedPath} -> ${response.code} " +
            "(${(System.nanoTime() - t0) / 1_000_000} ms)")
        return response
    }
}
