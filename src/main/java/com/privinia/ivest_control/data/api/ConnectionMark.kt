/*
 * Holds a single connected flag, false until some caller sets it.
 */
package com.privinia.ivest_control.data.api

/** A connected flag that is safe to read and write across threads. */
class ConnectionMark {

    @Volatile
    var connected: Boolean = false
}
