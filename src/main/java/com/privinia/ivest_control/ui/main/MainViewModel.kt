package com.privinia.ivest_control.ui.main

/**
 * 5 000 ms, which is 5 seconds.
 */
const val REFRESH_COOLDOWN_MS = 5_000L
