package com.privinia.ivest_control.widget

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the data shown by the home-screen widgets.
 */
@Serializable
data class WidgetSnapshot(
    // Signed-out state; values are not shown while false.
    val signedIn: Boolean = false,
    val updatedAtMs: Long = 0,
    val value: Double? = null,
    val day: Double? = null,
    val plTotal: Double? = null,
    val invested: Double? = null,
    val portfolios: List<WidgetPortfolio> = emptyList(),
    // Per-class breakdown.
    val classes: List<WidgetShare> = emptyList(),
    val payouts: List<WidgetPayout> = emptyList(),
    val payoutsAtMs: Long = 0,
    // Refresh status flags.
    val refreshing: Boolean = false,
    val failed: Boolean = false,
    // Hides values in the widgets.
    val hidden: Boolean = false,
    // UI language code.
    val lang: String = "ru",
)
