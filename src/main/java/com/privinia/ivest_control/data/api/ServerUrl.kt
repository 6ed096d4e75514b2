/*
 * Validates a typed server address and returns it in canonical form. It rejects credentials, a
 * query or a fragment, and plain HTTP unless the host is listed and cleartext is allowed.
 */
package com.privinia.ivest_control.data.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerUrl {
    val CLEARTEXT_HOSTS = setOf("10.0.2.2", "127.0.0.1", "localhost")

    /** @throws IllegalArgumentException with a non-sensitive reason. */
    fun normalize(raw: String, allowCleartext: Boolean): String {
        // toHttpUrlOrNull accepts only the http and https schemes, so any other scheme fails here.
        val url = raw.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("not a URL")
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw IllegalArgumentException("credentials in URL")
        }
        if (url.query != null || url.fragment != null) {
            throw IllegalArgumentException("query or fragment in URL")
        }
        val secure = url.scheme == "https"
        val cleartextOk = allowCleartext && url.host in CLEARTEXT_HOSTS
        if (!secure && !cleartextOk) {
            throw IllegalArgumentException("HTTPS required")
        }
        // Canonicalise without a trailing slash.
        return url.toString().trimEnd('/')
    }
}
