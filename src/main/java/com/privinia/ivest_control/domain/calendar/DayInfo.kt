package com.privinia.ivest_control.domain.calendar

/** Все сведения по одному дню. Суммы — в RUB. */
data class DayInfo(
    val items: MutableList<DayItem> = mutableListOf(),
    var rub: Double = 0.0,            // итого в рублях за день
    var coupons: Double = 0.0,
    var principal: Double = 0.0,
    var dividends: Double = 0.0,
    var funds: Double = 0.0,        // выплаты по фондам
    var deposits: Double = 0.0,   // поступления от закрывающихся вкладов
    val accounts: MutableList<String> = mutableListOf(),
    var offer: Boolean = false,
    var dividend: Boolean = false,
    var cutoff: Boolean = false,
    var approx: Boolean = false,
    var cutoffRub: Double = 0.0,   // предварительная сумма по отсечке
    var receivedRub: Double = 0.0,   // уже поступило этим днём
    var payments: Int = 0       // число разных выплат этого дня
)
