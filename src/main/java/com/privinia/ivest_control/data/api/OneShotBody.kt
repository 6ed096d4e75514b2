/*
 * Wraps a request body so that OkHttp treats it as one-shot: it is written once and never
 * replayed on a retry or a redirect.
 */
package com.privinia.ivest_control.data.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class OneShotBody(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
}
