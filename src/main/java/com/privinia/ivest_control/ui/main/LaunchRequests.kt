/*
 * Holds at most one pending screen request taken from an intent, which the UI reads from screen
 * and clears with consume(). from() accepts only intents with ACTION and a known screen name,
 * while intent() builds such an intent for MainActivity.
 */
package com.privinia.ivest_control.ui.main

import android.content.Context
import android.content.Intent
import com.privinia.ivest_control.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Экран, который попросили открыть через intent с [ACTION].
 */
class LaunchRequests {

    private val _screen = MutableStateFlow<String?>(null)
    val screen: StateFlow<String?> = _screen.asStateFlow()

    fun from(intent: Intent?) {
        // A null or foreign intent leaves any earlier pending request in place.
        if (intent?.action != ACTION) return
        // A missing or unknown screen extra is ignored instead of clearing the value.
        intent.getStringExtra(EXTRA)
            ?.takeIf { it in SCREENS }
            ?.let { _screen.value = it }
    }

    /**
     * Must be called once the screen is opened, or the same request stays in screen.
     */
    fun consume() {
        _screen.value = null
    }

    companion object {
        const val ACTION = "ru.investmentcontrol.OPEN"
        const val EXTRA = "screen"

        const val ALL = "all"
        const val CALENDAR = "calendar"
        const val ANALYTICS = "analytics"
        const val TRADE = "trade"
        const val REPORT = "report"

        private val SCREENS = setOf(ALL, CALENDAR, ANALYTICS, TRADE, REPORT)

        /**
         * NEW_TASK lets this start from a non-activity context, and CLEAR_TOP with SINGLE_TOP
         * reuses an existing MainActivity.
         */
        fun intent(context: Context, screen: String): Intent =
            Intent(context, MainActivity::class.java)
                .setAction(ACTION)
                .putExtra(EXTRA, screen)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
    }
}
