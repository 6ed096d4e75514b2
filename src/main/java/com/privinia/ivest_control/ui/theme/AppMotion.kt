package com.privinia.ivest_control.ui.theme

import androidx.compose.ui.MotionDurationScale

object AppMotion : MotionDurationScale {
    @Volatile
    var enabled: Boolean = true

    // A scale of 0 makes animations finish immediately.
    override val scaleFactor: Float
        get() = if (enabled) 1f else 0f
}
