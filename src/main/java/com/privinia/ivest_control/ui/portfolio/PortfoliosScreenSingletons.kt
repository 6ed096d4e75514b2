/*
 * Holds the label and icon content for the portfolio management screen as composable lambdas
 * stored in vals, so each one is built once when the object initializes and the same instance is
 * passed on every recomposition. The text inside is looked up through tr only when a lambda runs
 * during composition, not at initialization.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons

/**
 * Shared composable lambdas used by [PortfoliosScreen].
 */
internal object PortfoliosScreenSingletons {
    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content slot.
     */
    val addPortfolioButtonLabel: @Composable RowScope.() -> Unit = { Text(tr("Добавить портфель")) }
    val upIcon: @Composable () -> Unit = { Icon(InvestIcons.up, contentDescription = tr("Выше")) }
    val downIcon: @Composable () -> Unit = { Icon(InvestIcons.down, contentDescription = tr("Ниже")) }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(tr("Отмена")) }
    val deletePortfolioLabel: @Composable () -> Unit = { Text(tr("Удалить портфель")) }
    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(tr("Отмена")) }
    val revokeTokenLabel: @Composable () -> Unit = { Text(tr("Забыть токен")) }
    val managePortfoliosTitle: @Composable () -> Unit = { Text(tr("Управление портфелями")) }
    val okButtonLabel: @Composable RowScope.() -> Unit = { Text("OK") }
    val cancelDialogLabel2: @Composable RowScope.() -> Unit = { Text(tr("Отмена")) }
}
