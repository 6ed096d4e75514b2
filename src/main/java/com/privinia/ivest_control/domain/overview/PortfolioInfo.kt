package com.privinia.ivest_control.domain.overview

/**
 * Метаданные портфеля для отображения.
 */
data class PortfolioInfo(
    val id: Long,
    val name: String,
    val broker: String = "",     // слаг актива
    val brokerTitle: String = "",
    val brand: String = "",
    val taxRegime: String = "broker",
    val value: Double? = null,   // total за сегодняшнюю дату
    val day: Double? = null,     // day_change
    val dayPct: Double? = null,
    val month: Double? = null,   // за отчётный месяц/квартал
    val monthPct: Double? = null,
    val monthError: String? = null,
    val updatedAt: String? = null,
    val error: String? = null,
    val plTotalByMoney: Double? = null,
    val invested: Double? = null,
)
