package com.privinia.ivest_control.widget

import kotlinx.serialization.Serializable

/**
 * Одна строка списка «ближайшие выплаты». date = ISO «yyyy-MM-dd».
 */
@Serializable
data class WidgetPayout(
    val date: String,
    val name: String,
    val kind: String,
    val rub: Double? = null,
    val approx: Boolean = false,
)
