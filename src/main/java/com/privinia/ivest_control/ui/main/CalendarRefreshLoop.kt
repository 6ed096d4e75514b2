package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import kotlinx.coroutines.delay

/** Перезагружает календарь раз в час, бесконечно. */
suspend fun calendarRefreshLoop(calendar: CalendarViewModel) {
    while (true) {
        // Delay comes first, so no load at start; 60 × 60,000 ms is one hour.
        delay(60L * 60_000L)
        calendar.load()
    }
}
