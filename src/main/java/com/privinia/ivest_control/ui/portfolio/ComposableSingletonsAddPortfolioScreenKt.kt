package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privinia.ivest_control.domain.i18n.tr

// Shared composable text lambdas used by the add-portfolio screen.
internal object ComposableSingletonsAddPortfolioScreen {
  /**
   * tr runs inside the lambda, so it is called on each composition, not once when the object
   * loads.
   */
  internal val `lambda$1638745844`: @Composable () -> Unit = {
    Text(tr("Название"))
  }

  /**
   * The RowScope receiver means this can only fill a slot that provides a RowScope, such as a
   * Row's content.
   */
  internal val `lambda$1652308923`: @Composable RowScope.() -> Unit = {
    Text(tr("Отмена"))
  }

  internal val `lambda$1218945070`: @Composable RowScope.() -> Unit = {
    Text(tr("Добавить портфель"))
  }

  internal val `lambda$360856147`: @Composable () -> Unit = {
    Text(tr("Начните вводить название"))
  }

  internal val `lambda$_109285420`: @Composable () -> Unit = {
    Text(tr("Вставьте токен"))
  }

  internal val `lambda$_577117919`: @Composable () -> Unit = {
    Text(tr("Файл .txt с токеном"))
  }

  internal val `lambda$978260570`: @Composable RowScope.() -> Unit = {
    Text(tr("Выбрать…"))
  }
}
