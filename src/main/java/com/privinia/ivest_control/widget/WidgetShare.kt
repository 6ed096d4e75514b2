/*
 * Serializable record of one share: a key, a display title and a numeric value.
 */
package com.privinia.ivest_control.widget

import kotlinx.serialization.Serializable

@Serializable
data class WidgetShare(
    val key: String,
    val title: String,
    val value: Double,
)
