package com.privinia.ivest_control.domain.calendar

/** Одна выплата в составе дня. */
data class DayItem(
    val name: String,
    val isin: String,
    val kind: String,             // вид выплаты / инструмента
    val currency: String,
    val amount: Double?,          // сумма в валюте бумаги; null = неизвестно
    val accounts: List<AccountPart>,
    val rub: Double?,             // сумма в RUB; null = неизвестно
    val noRate: Boolean,          // нет курса валюты на дату
    val expected: Boolean,        // прогнозная выплата
    val recordDate: String?,      // дата фиксации (ISO), null если неизвестна
    val paymentKnown: Boolean,    // дата выплаты известна точно
    val paymentEstimated: Boolean = false, // дата выплаты получена оценкой
    val paymentDate: String?,     // дата выплаты (ISO), null если неизвестна
    val received: Boolean,        // уже получена
    val approx: Boolean,          // сумма приблизительная
    val period: ReportPeriod? = null,  // отчётный период
    val closesDeposit: Boolean = false,
)
