/*
 * Keeps the online check in a @Volatile field so that a replacement is seen by every thread.
 */
package com.privinia.ivest_control.data.api

/** Replaceable online check; reports online until replaced. */
object NetworkState {
    @Volatile
    var isOnline: () -> Boolean = { true }
}
