package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Интервал обновления «Обзора»: 10 мин. */
private const val OVERVIEW_REFRESH_INTERVAL_MS = 10L * 60_000L

/** Запускает почасовое обновление календаря и перезагружает «Обзор» раз в 10 мин. */
suspend fun CoroutineScope.overviewRefreshLoop(vm: MainViewModel, calendar: CalendarViewModel) {
    // Launched before the endless loop, which never returns; cancelling the scope stops both
    // loops.
    launch { calendarRefreshLoop(calendar) }
    while (true) {
        // The first reload waits 600,000 ms.
        delay(OVERVIEW_REFRESH_INTERVAL_MS)
        vm.loadOverview()
    }
}
