package com.privinia.ivest_control.domain.calendar

/** Доля дня, относящаяся к одному счёту. [future] — сумма этого счёта, ещё не начисленная. */
data class AccountPart(val label: String, val qty: Double?, val rub: Double?, val future: Double? = null)
