/*
 * Holds the fixed composable lambdas used by the calendar screen: a snackbar with 24 dp rounded
 * corners, two month-navigation icons and a "today" label. All visible strings go through tr
 * before display. Both arrows reuse the same drop-down vector and differ only in rotation
 * direction.
 */
package com.privinia.ivest_control.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons

internal object ComposableSingletonsCalendarScreen {
    internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            shape = RoundedCornerShape(24.dp)
        )
    }

    /**
     * Rotating the drop-down glyph by +90 degrees gives the previous-month arrow; the next-month
     * icon uses -90 degrees on the same vector.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = InvestIcons.dropDown,
            contentDescription = tr("Предыдущий месяц"),
            modifier = Modifier.rotate(90f)
        )
    }
    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = InvestIcons.dropDown,
            contentDescription = tr("Следующий месяц"),
            modifier = Modifier.rotate(-90f)
        )
    }
    /**
     * The RowScope receiver means this can only be invoked as row-scoped slot content, and
     * softWrap false with maxLines 1 keeps the label on one line.
     */
    internal val todayText: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Сегодня"),
            softWrap = false,
            maxLines = 1,
        )
    }
}
