/*
 * Keeps one WidgetSnapshot as JSON under a single key in a private preferences file. Every load
 * and update holds the same lock, so update's load, transform and commit run as one
 * read-modify-write within the process. A missing key or JSON that fails to decode yields a
 * default snapshot.
 */
package com.privinia.ivest_control.widget

import android.content.Context
import android.content.SharedPreferences
import com.privinia.ivest_control.data.api.investJson

object WidgetStore {
    private const val FILE = "invest_widgets"
    private const val KEY = "snapshot"
    private val lock = Any()

    fun load(context: Context): WidgetSnapshot = synchronized(lock) {
        prefs(context).getString(KEY, null)
            ?.let { runCatching { investJson.decodeFromString<WidgetSnapshot>(it) }.getOrNull() }
            ?: WidgetSnapshot()
    }

    /**
     * Synchronous commit ([SharedPreferences.Editor.commit]).
     */
    fun update(
        context: Context,
        transform: (WidgetSnapshot) -> WidgetSnapshot,
    ): WidgetSnapshot = synchronized(lock) {
        // load takes the same lock again, which is fine because JVM monitors are reentrant.
        val current = load(context)
        val updated = transform(current)
        prefs(context).edit()
            .putString(KEY, investJson.encodeToString(updated))
            .commit()
        updated
    }

    /** Clears the cache (sign-out): data wiped, preferences kept. */
    fun signOut(context: Context) {
        update(context) {
            // Only lang and hidden carry over; every other field takes its default.
            WidgetSnapshot(
                lang = it.lang,
                hidden = it.hidden,
            )
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
