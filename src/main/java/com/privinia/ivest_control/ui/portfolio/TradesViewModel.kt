package com.privinia.ivest_control.ui.portfolio

/** Доход, а не сделка (dividend / coupon). */
fun isIncome(kind: String): Boolean = kind == "dividend" || kind == "coupon"
