/*
 * Serializable route carrying a portfolio id, with editDeposit defaulting to -1.
 */
package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

@Serializable data class PortfolioRoute(val id: Long, val editDeposit: Long = -1L)
