/*
 * Keeps fixed composable lambdas, each rendering one Text built from a tr call, as fields created
 * once on the object.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privinia.ivest_control.domain.i18n.tr

// Shared composable text lambdas used by the add-portfolio screen.
internal object ComposableSingletonsAddPortfolioScreen {
  /**
   * No receiver, so it fits plain composable slots such as a text field's label or placeholder.
   */
  internal val nameLabel: @Composable () -> Unit = {
    Text(tr("Название"))
  }

  /**
   * The RowScope receiver fits row-scoped content slots like a Button's; the scope itself goes
   * unused.
   */
  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Отмена"))
  }

  internal val addPortfolioText: @Composable RowScope.() -> Unit = {
    Text(tr("Добавить портфель"))
  }

  internal val namePlaceholder: @Composable () -> Unit = {
    Text(tr("Начните вводить название"))
  }

  internal val tokenPlaceholder: @Composable () -> Unit = {
    Text(tr("Вставьте токен"))
  }

  internal val tokenFileLabel: @Composable () -> Unit = {
    Text(tr("Файл .txt с токеном"))
  }

  internal val chooseFileText: @Composable RowScope.() -> Unit = {
    Text(tr("Выбрать…"))
  }
}
