package com.privinia.ivest_control.ui.components

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Блокирует снимки экрана и preview задач для ТЕКУЩЕГО Activity.
 * Когда экран уходит из композиции, флаг снимается.
 */
@Composable
fun SecureScreen() {
    val activity = LocalActivity.current ?: return
    val window = activity.window ?: return
    // Keyed on window, so a different window clears the flag on the old one before flagging the
    // new one.
    DisposableEffect(window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
