package com.privinia.ivest_control.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privinia.ivest_control.domain.i18n.tr

/**
 * Each label lambda is stored once in this object, so every read returns the same instance; texts
 * pass through tr.
 */
internal object `ComposableSingletons$DeleteAccountDialogKt` {
    internal val `lambda$_1311918827`: @Composable () -> Unit = { Text(tr("Пароль")) }

    internal val `lambda$1528723188`: @Composable () -> Unit = { Text(tr("Ваш пароль")) }

    internal val `lambda$1178527004`: @Composable RowScope.() -> Unit = { Text(tr("Отмена")) }

    internal val `lambda$446332367`: @Composable RowScope.() -> Unit = { Text(tr("Удалить навсегда")) }
}
