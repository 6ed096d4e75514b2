/*
 * Performs one request through ApiClient and turns the result into a nullable body or a thrown
 * ApiError. It retries once with a forced token refresh when a 401 carries an access-token code.
 */
package com.privinia.ivest_control.data.api

internal suspend fun ApiClient.requestAttempt(
    auth: Boolean,
    method: String,
    path: String,
    body: String?,
    query: Map<String, String>,
    timeoutMs: Long,
    rawBody: ByteArray?,
): String? {
    var a: String? = if (auth) accessToken() else null

    var r = send(method, path, body, query, a, timeoutMs, rawBody = rawBody)

    // Refresh the token once on 401 — only for the two access-token codes.
    if (auth && r.status == 401) {
        val e = ApiError.fromResponse(r.status, r.body)
        if (e.code == "invalid_access_token" || e.code == "not_authenticated") {
            a = accessToken(forceRefresh = true, stale = a)
            r = send(method, path, body, query, a, timeoutMs, rawBody = rawBody)
        }
    }

    if (r.status in 200..299) {
        // A 204, an empty body and a null body all yield null, so callers see the same result for
        // each.
        if (r.status == 204 || r.body.isNullOrEmpty()) return null
        return r.body
    }
    throw ApiError.fromResponse(r.status, r.body)
}
