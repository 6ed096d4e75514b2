package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

@Serializable
object CalendarTab
