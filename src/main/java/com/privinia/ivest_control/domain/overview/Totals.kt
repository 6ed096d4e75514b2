package com.privinia.ivest_control.domain.overview

import java.time.LocalDateTime

/** Итоги портфеля: общая стоимость, изменение за день и время снимка. */
data class Totals(val total: Double, val day: Double?, val daySince: String? = null, val at: LocalDateTime? = null)
