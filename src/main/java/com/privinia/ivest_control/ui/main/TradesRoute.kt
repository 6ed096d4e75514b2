/*
 * Serializable Long id with an add flag that defaults to false.
 */
package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

@Serializable
data class TradesRoute(
    val id: Long,
    val add: Boolean = false,
)
