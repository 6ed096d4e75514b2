package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

/**
 * Only id is required; editId defaults to -1L, add to false.
 */
@Serializable
data class DepositsRoute(val id: Long, val add: Boolean = false, val editId: Long = -1L)
