package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

/**
 * No parameters; a single object instance stands for this route.
 */
@Serializable
object CalendarRoute
