/*
 * Renders the portfolio management tab and the dialogs tied to it. Data comes in only through
 * MainUiState, and every user action goes out through a PortfoliosActions callback. The one piece
 * of local state is colorFor, the id of the portfolio whose color picker is open. The delete,
 * forget-token and error dialogs appear whenever deleteAsk, forgetAsk or portfolioError is
 * non-null, so closing them depends on the actions clearing those fields.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import com.privinia.ivest_control.ui.components.BrandIcon
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.main.MainUiState
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.getColor
import com.privinia.ivest_control.ui.theme.portfolioColors

/**
 * Вкладка «Портфели»: список, цвета и порядок портфелей. Состояние — [MainUiState],
 * действия — [PortfoliosActions].
 */
@Composable
fun PortfoliosScreen(s: MainUiState, a: PortfoliosActions) {
    val colors = InvestTheme.colors
    // The map is keyed by portfolio name, and the lookup below uses p.name; a portfolio with no
    // entry falls back to the accent color.
    val pcMap = portfolioColors(s.view.portfolios, s.colorChoices)
    // Stores only the id, not the portfolio, so the picker is matched against the current list on
    // every recomposition; rememberSaveable keeps the picker open across configuration changes.
    var colorFor by rememberSaveable { mutableStateOf<Long?>(null) }

    ScreenColumn {
        Title(tr("Управление портфелями"))

        Button(a.add) { Text(tr("+ Добавить")) }

        // Requiring loadedOnce keeps the empty-list hint from showing before the first load
        // finishes.
        if (s.view.portfolios.isEmpty() && s.loadedOnce) {
            Text(tr("Добавьте первый портфель"), color = colors.muted)
        }

        Card {
            s.view.portfolios.forEachIndexed { i, p ->
                if (i > 0) HorizontalDivider(color = colors.grid)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Порядковый номер портфеля.
                    Text("${i + 1}", color = colors.muted, modifier = Modifier.padding(end = 4.dp))
                    // Tapping the dot sets colorFor, which opens the picker drawn after the
                    // column.
                    IconButton({ colorFor = p.id }, Modifier.size(32.dp)) {
                        ColorDot(pcMap[p.name] ?: colors.accent, size = 14.dp)
                    }
                    // Логотип слева от названия.
                    Brands.byKey(p.brand)?.let { BrandIcon(it, 28.dp, s.brandLogos) }
                    // Only the name column opens the portfolio, so taps on the arrow and delete
                    // buttons do not also trigger open.
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable { a.open(p.id) }
                            .padding(vertical = 8.dp),
                    ) {
                        Text(p.name)
                        // У банка — только название бренда, у остальных — ещё и налоговый режим.
                        val sub = if (p.broker == "bank") brandTitle(s, p)
                        else listOf(brandTitle(s, p), regimeShort(p.taxRegime))
                            .filter { it.isNotEmpty() }.joinToString(" · ")
                        // Empty parts are dropped before joining: brand "A" with an empty regime
                        // gives "A", and both present give "A · B"; for a bank the regime is never
                        // shown.
                        Text(sub, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    // Move-up is disabled on the first row (i == 0) and while portfolioBusy is
                    // set.
                    IconButton({ a.move(p.id, true) }, enabled = i > 0 && !s.portfolioBusy) {
                        Icon(InvestIcons.arrowUp, tr("Вверх"))
                    }
                    // The last row has i == lastIndex, so move-down is disabled there; with one
                    // portfolio both arrows are disabled.
                    IconButton(
                        { a.move(p.id, false) },
                        enabled = i < s.view.portfolios.lastIndex && !s.portfolioBusy,
                    ) {
                        Icon(InvestIcons.arrowDown, tr("Вниз"))
                    }
                    // Deletion only asks here; the confirmation comes from PortfolioDialogs once
                    // deleteAsk is set.
                    IconButton({ a.askDelete(p.id) }, enabled = !s.portfolioBusy) {
                        Icon(InvestIcons.delete, tr("Удалить"), tint = colors.down)
                    }
                }
            }
        }
    }

    // If the portfolio has left the list while the picker is open, the lookup fails, colorFor is
    // cleared and no dialog is drawn.
    colorFor?.let { id ->
        val p = s.view.portfolios.firstOrNull { it.id == id } ?: run {
            colorFor = null
            return@let
        }
        // The list index is passed so that, with no saved choice, the picker highlights the same
        // default color the row shows.
        ColorPicker(
            name = p.name,
            saved = s.colorChoices[id],
            index = s.view.portfolios.indexOf(p),
            onPick = {
                a.setColor(id, it)
                colorFor = null
            },
            onDismiss = { colorFor = null },
        )
    }
}

/**
 * Диалоги удаления портфеля, сброса токена и ошибки портфеля.
 */
@Composable
fun PortfolioDialogs(s: MainUiState, a: PortfoliosActions) {
    val colors = InvestTheme.colors
    // Each dialog is driven by its own field, so if several fields are set at once, several
    // AlertDialogs are composed together.
    s.deleteAsk?.let { p ->
        AlertDialog(
            onDismissRequest = a.cancelDelete,
            confirmButton = {
                TextButton(a.confirmDelete) { Text(tr("Удалить"), color = colors.down) }
            },
            dismissButton = {
                TextButton(a.cancelDelete) { Text(tr("Отмена")) }
            },
            title = { Text(tr("Удалить портфель?")) },
            text = {
                // У брокеров с токеном сервер при удалении сотрёт и токен.
                val willDropToken = s.view.broker(p.name) in Brands.TOKEN_BROKERS
                Text(
                    tr("Удалить портфель «{0}»?\nОн исчезнет на всех устройствах.", p.name) +
                        if (willDropToken) tr(" Токен брокера сервер сотрёт.") else "",
                )
            },
        )
    }

    // Confirming passes true to confirmForgetToken; dismissing or cancelling only calls
    // cancelForgetToken.
    s.forgetAsk?.let { p ->
        AlertDialog(
            onDismissRequest = a.cancelForgetToken,
            confirmButton = {
                TextButton({ a.confirmForgetToken(true) }) { Text(tr("Забыть токен"), color = colors.down) }
            },
            dismissButton = {
                TextButton(a.cancelForgetToken) { Text(tr("Отмена")) }
            },
            title = { Text(tr("Забыть токен?")) },
            text = {
                Text(
                    tr(
                        "Сервер сотрёт токен портфеля «{0}». Позиции перенесём в сделки по цене покупки, " +
                            "дальше портфель ведётся вручную: сделки, импорт отчёта брокера.", p.name,
                    ),
                )
            },
        )
    }

    // Ошибка действия с портфелем.
    s.portfolioError?.let { err ->
        AlertDialog(
            onDismissRequest = a.dismissError,
            confirmButton = { TextButton(a.dismissError) { Text(tr("ОК")) } },
            title = { Text(tr("Ошибка портфеля")) },
            text = { Text(err) },
        )
    }
}

/** Пикер цвета портфеля из палитры [PortfolioColor]. */
@Composable
private fun ColorPicker(
    name: String,
    saved: String?,
    index: Int,
    onPick: (PortfolioColor) -> Unit,
    onDismiss: () -> Unit,
) {
    // Resolves the highlighted entry from the saved choice, or from the index when nothing is
    // saved; only the matching entry gets the border ring.
    val current = PortfolioColor.resolve(saved, index)
    // The confirm button only closes the dialog, because a color is applied as soon as it is
    // tapped through onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(tr("Готово")) } },
        title = { Text(tr("Цвет портфеля «{0}»", name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // Lays the palette out five per row; for example, 12 entries become rows of 5, 5
                // and 2.
                PortfolioColor.entries.chunked(5).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { c ->
                            val selected = c == current
                            // The click lambda is remembered per onPick and color, so it is
                            // rebuilt only when either of those changes.
                            val rowPick = remember(onPick, c) { { onPick(c) } }
                            IconButton(
                                rowPick,
                                Modifier
                                    .size(40.dp)
                                    .then(if (selected) Modifier.border(2.dp, InvestTheme.colors.text, CircleShape) else Modifier),
                            ) {
                                ColorDot(c.getColor(), size = 28.dp)
                            }
                        }
                    }
                }
            }
        },
    )
}
