package com.privinia.ivest_control.domain.calendar

import java.time.LocalDate

/**
 * One calendar load: the rows plus the accounts and tickers that failed or are incomplete.
 */
data class CalendarData(
    val rows: List<CalendarRow>,
    val rates: Map<String, Double>,
    val today: LocalDate,
    val order: List<String>, // метки счетов, по порядку появления
    val failed: List<String>, // счета, по которым загрузка не удалась
    val missing: List<String>,
    val noAmort: List<String>,
    val errors: Map<String, String>, // тикер -> причина
)
