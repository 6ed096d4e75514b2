/*
 * Holds the fixed composable content for the deposits screen's buttons, dialogs and form fields as
 * top-level values, so each lambda is created once and the same instance is reused wherever it is
 * passed. Each label's text goes through tr.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * The RowScope receiver lets this lambda fill row-scoped slot parameters.
 */
internal val addDepositIcon: @Composable RowScope.() -> Unit = {
    Icon(InvestIcons.add, tr("Добавить позицию"))
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Удалить"), color = InvestTheme.colors.down)
}

internal val deleteDialogCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Отмена"))
}

/**
 * Has no receiver, so this lambda fits plain composable slot parameters rather than RowScope ones.
 */
internal val nameLabel: @Composable () -> Unit = {
    Text(tr("Название"))
}

internal val sumLabel: @Composable () -> Unit = {
    Text(tr("Сумма"))
}

internal val rateLabel: @Composable () -> Unit = {
    Text(tr("Ставка, %"))
}

internal val noteLabel: @Composable () -> Unit = {
    Text(tr("Заметка"))
}

internal val optionalLabel: @Composable () -> Unit = {
    Text(tr("необязательно"))
}

internal val datePickCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Отмена"))
}

/**
 * The text is shown as written, without going through tr.
 */
internal val okTextButton: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val formCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Отмена"))
}
