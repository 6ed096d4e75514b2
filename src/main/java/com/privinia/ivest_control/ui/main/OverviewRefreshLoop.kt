package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Интервал обновления «Обзора»: 10 мин. */
private const val OVERVIEW_REFRESH_INTERVAL_MS = 10L * 60_000L

/**
 * Запускает обновление календаря раз в [calendarPeriodMs] (по умолчанию раз в час) и
 * перезагружает «Обзор» раз в [periodMs] (по умолчанию 10 мин).
 */
suspend fun CoroutineScope.overviewRefreshLoop(
    vm: MainViewModel,
    calendar: CalendarViewModel,
    periodMs: Long = OVERVIEW_REFRESH_INTERVAL_MS,
    calendarPeriodMs: Long = 60L * 60_000L,
) {
    // Launched before the endless loop, which never returns; cancelling the scope stops both
    // loops.
    launch { calendarRefreshLoop(calendar, calendarPeriodMs) }
    while (true) {
        // The first reload waits one period (600,000 ms by default).
        delay(periodMs)
        vm.loadOverview()
    }
}
