package com.privinia.ivest_control.domain.calendar

import java.time.LocalDate

/** Купон по облигации. */
data class BondCoupon(
    val date: LocalDate,
    val rub: Double?,
    val received: Boolean,
)
