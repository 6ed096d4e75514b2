package com.privinia.ivest_control.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Иконки приложения. Векторы берутся из material-icons; getter, а не поле, так что вектор
 * строится при первом обращении к нему, а не ко всему объекту.
 */
object InvestIcons {
    val add: ImageVector get() = Icons.Filled.Add
    val back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val close: ImageVector get() = Icons.Filled.Close
    val delete: ImageVector get() = Icons.Filled.Delete
    val edit: ImageVector get() = Icons.Filled.Edit
    val refresh: ImageVector get() = Icons.Filled.Refresh
    /** Сдвиг строки вверх/вниз в списке. */
    val up: ImageVector get() = Icons.Filled.KeyboardArrowUp
    val down: ImageVector get() = Icons.Filled.KeyboardArrowDown
    val arrowUp: ImageVector get() = Icons.Filled.ArrowUpward
    val arrowDown: ImageVector get() = Icons.Filled.ArrowDownward
    val dropDown: ImageVector get() = Icons.Filled.ArrowDropDown
    val chevronRight: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
    /** Показать (глаз) и скрыть (глаз перечёркнут). */
    val eye: ImageVector get() = Icons.Filled.Visibility
    val eyeOff: ImageVector get() = Icons.Filled.VisibilityOff
    /** Тренд дельты: ▲ и ▼. */
    val gain: ImageVector get() = Icons.AutoMirrored.Filled.TrendingUp
    val loss: ImageVector get() = Icons.AutoMirrored.Filled.TrendingDown
    val send: ImageVector get() = Icons.AutoMirrored.Filled.Send

    // Иконки разделов — те же, что у вкладок нижней панели.
    val Calendar: ImageVector get() = Icons.Filled.CalendarMonth
    val Analytics: ImageVector get() = Icons.AutoMirrored.Filled.ShowChart
    val Settings: ImageVector get() = Icons.Filled.Settings
}
