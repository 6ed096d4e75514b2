/*
 * Holds fixed composable lambdas that render translated texts for the delete-account dialog, each
 * calling tr when composed.
 */
package com.privinia.ivest_control.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privinia.ivest_control.domain.i18n.tr

internal object ComposableSingletonsDeleteAccountDialog {
    internal val passwordLabel: @Composable () -> Unit = { Text(tr("Пароль")) }

    internal val passwordPlaceholder: @Composable () -> Unit = { Text(tr("Ваш пароль")) }

    /**
     * The RowScope receiver lets these lambdas serve as button content slots.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = { Text(tr("Отмена")) }

    internal val deleteForeverText: @Composable RowScope.() -> Unit = { Text(tr("Удалить навсегда")) }
}
