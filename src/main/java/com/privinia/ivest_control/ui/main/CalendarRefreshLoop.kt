package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import kotlinx.coroutines.delay

/** Перезагружает календарь раз в [periodMs] (по умолчанию раз в час), бесконечно. */
suspend fun calendarRefreshLoop(calendar: CalendarViewModel, periodMs: Long = 60L * 60_000L) {
    while (true) {
        // Delay comes first, so no load at start; the default 60 × 60,000 ms is one hour.
        delay(periodMs)
        calendar.load()
    }
}
