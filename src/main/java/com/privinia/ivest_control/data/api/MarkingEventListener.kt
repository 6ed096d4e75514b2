/*
 * Sets the request's ConnectionMark to connected once the call holds a connection, so that
 * ApiClient can tell a timeout on a slow server from a network that could not be reached.
 */
package com.privinia.ivest_control.data.api

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener

object MarkingEventListener : EventListener() {
    override fun connectionAcquired(call: Call, connection: Connection) {
        // Requests built without a mark are left alone.
        call.request().tag(ConnectionMark::class.java)?.connected = true
    }
}
