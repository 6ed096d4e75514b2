package com.privinia.ivest_control.widget

import kotlinx.serialization.Serializable

/**
 * Один портфель на виджете.
 */
@Serializable
data class WidgetPortfolio(
    val name: String,
    val color: Long,
    val value: Double? = null,
    val day: Double? = null,
    val error: Boolean = false
)
