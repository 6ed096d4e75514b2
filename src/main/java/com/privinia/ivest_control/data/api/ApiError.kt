/*
 * Models a failed API call as an exception carrying a stable code, the HTTP status and a message
 * that is translated on every read. fromResponse builds one from a status and raw body, preferring
 * the server's JSON detail and code over fallbacks picked by status. isSessionExpired and
 * isTransient let callers choose between signing out and retrying.
 */
package com.privinia.ivest_control.data.api

import com.privinia.ivest_control.domain.i18n.tr

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Structured error. `detail` is the human-readable message shown to the user,
 * translated through `tr` when read; `code` is the stable machine identifier.
 */
class ApiError(
    val code: String,
    detail: String,
    val status: Int = 0,
    /** Diagnostic tag; not part of the user-facing message. */
    val tech: String = "",
) : Exception(detail) {

    /**
     * Kept untranslated, so the Exception message holds the raw text while detail runs it through
     * tr anew on each read.
     */
    private val rawDetail: String = detail

    val detail: String
        get() = tr(rawDetail)

    fun isSessionExpired(): Boolean = code in SESSION_EXPIRED

    /**
     * True for failures that are worth retrying — the network being briefly
     * away, the request timing out, or a server hiccup in the 502-504 band.
     * False for the other 5xx statuses.
     */
    val isTransient: Boolean
        get() = code == "network" || code == "timeout" || status in 502..504

    override fun toString(): String = "ApiError($code, $detail, $status)"

    companion object {
        val SESSION_EXPIRED = setOf("invalid_refresh_token", "not_logged_in")

        /**
         * User-facing fixed messages, stored untranslated; [detail] passes
         * them through `tr` when read.
         */
        const val NO_CONNECTION =
            "Нет связи с сервером. Проверьте подключение к интернету и попробуйте ещё раз"
        const val SERVER_BUSY =
            "Сервер временно недоступен — возможно, он обновляется. Попробуйте через минуту"
        const val SESSION_ENDED = "Сеанс закончился — войдите заново."
        const val SERVER_FAILED = "На сервере произошла ошибка. Попробуйте ещё раз позже"
        const val SLOW_SERVER = "Сервер долго не отвечает. Попробуйте ещё раз через минуту"

        /**
         * Map HTTP status + raw body into an [ApiError]: the server's `detail`
         * and `code` when present, otherwise a fixed message and `http_<status>`.
         */
        fun fromResponse(status: Int, body: String?): ApiError {
            // Example: 404 with a non-JSON body gives code http_404 and the refusal sentence
            // filled with 404. 503 with {"detail":"down","code":"maint"} gives code maint and
            // detail down.
            var code = "http_$status"
            var detail: String = when (status) {
                502, 503, 504 -> SERVER_BUSY
                in 500..Int.MAX_VALUE -> SERVER_FAILED
                // The sentence carries a `{0}` marker that `tr` fills with the status code.
                else -> tr("Сервер не принял запрос (код {0})", status)
            }

            val parsed = body?.let {
                // A body that is not JSON, or is JSON but not an object, becomes null and leaves
                // the status-based fallbacks in place.
                runCatching { investJson.parseToJsonElement(it) as? JsonObject }.getOrNull()
            }
            val rawDetail = parsed?.get("detail")?.let { e ->
                (e as? JsonPrimitive)?.takeIf { it.isString }?.content
            }
            val raw = rawDetail?.takeIf { it.isNotBlank() }
            if (raw != null) detail = raw

            parsed?.get("code")?.let { ce ->
                runCatching { ce.jsonPrimitive.content }.getOrNull()?.let {
                    // A JSON null code reads as the text null and is skipped, like an empty one. A
                    // non-primitive code throws inside runCatching and is ignored.
                    if (it.isNotEmpty() && it != "null") code = it
                }
            }
            return ApiError(code, detail, status)
        }
    }
}
