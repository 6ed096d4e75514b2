/*
 * Provides the edit action content for the positions list as two stored RowScope lambdas, each
 * drawing an 18dp edit icon followed by a translated text label, kept in an object so
 * recompositions reuse the same instances.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons

/**
 * Shared composable lambdas used by the positions list: edit icon with its label.
 */
internal object PositionsListSingletons {
    val editIconAndLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = {
        Icon(InvestIcons.edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(tr("Изменить"), modifier = Modifier.padding(start = 6.dp))
    }
    val editIconAndLabel2: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = {
        Icon(InvestIcons.edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(tr("Изменить"), modifier = Modifier.padding(start = 6.dp))
    }
}
