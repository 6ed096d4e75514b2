package com.privinia.ivest_control.domain.calendar

import java.time.LocalDate

// Строка календаря выплат.
data class CalendarRow(
    val date: LocalDate,
    val kind: String,
    val name: String,
    val isin: String,
    val currency: String,
    val amount: Double?,           // null — данных нет
    val qty: Double,
    val byAccount: Map<String, Double>,   // суммы по счетам
    val nominal: Double? = null,
    val received: Boolean = false,
    val paid: Map<String, Double>? = null, // получено по счетам
    val expected: Boolean = false,
    val recordDate: String? = null,
    // false — дата выплаты неизвестна.
    val paymentKnown: Boolean = true,
    val paymentEstimated: Boolean = false,
    val paymentDate: String? = null,
    val period: ReportPeriod? = null,
)
