package com.privinia.ivest_control.domain.calendar

/** Итоги месяца. */
data class MonthTotals(
        val rub: Double,
        val coupons: Double,
        val principal: Double,
        val dividends: Double,
        val funds: Double,
        /** Фактически получено за месяц. */
        val received: Double,
        val payments: Int,
        val offers: Int,
        /** Проценты по вкладам. */
        val deposits: Double = 0.0,
)
