package com.privinia.ivest_control.domain.overview

// Итоги за всё время: P/L и база, от которой он считается.
data class AllTime(val plTotal: Double, val base: Double)
