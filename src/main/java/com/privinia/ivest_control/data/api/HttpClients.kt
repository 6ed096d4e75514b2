/*
 * Builds the OkHttpClient configuration. Redirects are returned rather than followed, so a 3xx
 * reaches requestAttempt as an ApiError. TLS is restricted unless cleartext is opted into, nothing
 * is cached, and every call reports to MarkingEventListener.
 */
package com.privinia.ivest_control.data.api

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

object HttpClients {
    fun create(
        timeouts: Timeouts = Timeouts(),
        log: ((String) -> Unit)? = null,
        allowCleartext: Boolean = false,
    ): OkHttpClient {
        // Connect uses timeouts.connectMs, while read and write both use timeouts.normalMs.
        val b = OkHttpClient.Builder()
            .followRedirects(false)             // do NOT auto-chase redirects
            .followSslRedirects(false)
            // Secure by default; cleartext only when explicitly opted in for a
            // dev host. RESTRICTED_TLS limits the TLS versions and cipher suites.
            .connectionSpecs(
                if (allowCleartext) listOf(ConnectionSpec.RESTRICTED_TLS, ConnectionSpec.CLEARTEXT)
                else listOf(ConnectionSpec.RESTRICTED_TLS),
            )
            // No OkHttp Cache: tokens and bodies must never be persisted to a
            // cache directory.
            .cache(null)
            // Client-wide transport timeouts.
            .connectTimeout(timeouts.connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeouts.normalMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeouts.normalMs, TimeUnit.MILLISECONDS)
            .eventListener(MarkingEventListener)
        // The logging interceptor is attached only when a log sink is passed in.
        log?.let { b.addInterceptor(SafeLogInterceptor(it)) }
        return b.build()
    }
}
