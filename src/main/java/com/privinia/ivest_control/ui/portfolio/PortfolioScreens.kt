package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * tr runs at composition, not when this value is created, so the description follows the current
 * language.
 */
private val deleteButtonIcon: @Composable () -> Unit = { Icon(InvestIcons.delete, tr("Удалить портфель"), tint = InvestTheme.colors.down) }

/**
 * The RowScope receiver limits this to row-scoped slots.
 */
private val addPositionIcon: @Composable RowScope.() -> Unit  = {
    Icon(InvestIcons.add, tr("Добавить позицию"))
}

private val dealsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Сделки"), textAlign = TextAlign.Center)
}
