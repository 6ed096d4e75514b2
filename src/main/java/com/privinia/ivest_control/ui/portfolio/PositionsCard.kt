package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage

import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.repo.Logos
import com.privinia.ivest_control.domain.format.DASH
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.format.fmtQty
import com.privinia.ivest_control.domain.format.fmtSigned
import com.privinia.ivest_control.domain.format.money
import com.privinia.ivest_control.domain.format.tone
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PositionGroup
import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.domain.overview.PositionsModel
import com.privinia.ivest_control.ui.components.AmountText
import com.privinia.ivest_control.ui.components.ErrorBanner
import com.privinia.ivest_control.ui.components.Skeleton
import com.privinia.ivest_control.ui.theme.InvestTheme

/** Колонка, по которой таблица отсортирована, пока пользователь не выбрал свою (стоимость). */
private const val DEFAULT_SORT = PositionsModel.VALUE_COLUMN

/**
 * Таблица позиций: шапка колонок [PositionsModel.COLUMNS] (тап — сортировка через [onSort]),
 * группы с итогом (тап по заголовку сворачивает группу через [onToggle]) и строки бумаг.
 * [period] — ключ периода для колонок изменения; суммы в рублях, при [hidden] размыты.
 * Тап по строке — правка позиции через [PositionsData.onEdit] или, на общем экране,
 * [PositionsData.onEditIn] с первым счётом, где лежит бумага.
 */
@Composable
fun PositionsCard(
    data: PositionsData,
    period: String,
    hidden: Boolean,
    sortColumn: Int?,
    desc: Boolean,
    collapsed: Set<String>,
    onSort: (Int) -> Unit,
    onToggle: (String) -> Unit,
) {
    val colors = InvestTheme.colors
    Card {
        Text(tr("Позиции"), color = colors.muted, style = MaterialTheme.typography.titleMedium)
        val groups = data.groups
        when {
            // Without groups: the error if there is one, otherwise the data is still on its way.
            groups == null -> if (data.error != null) ErrorBanner(data.error) else Skeleton(width = 240.dp, height = 14.dp)
            groups.all { it.rows.isEmpty() } -> Text(tr("Позиций нет"), color = colors.muted)
            else -> BoxWithConstraints {
                // A narrow screen gets the short column titles and narrower cells; the table scrolls
                // sideways either way.
                val short = maxWidth < 600.dp
                val first = if (short) 128.dp else 200.dp
                val cell = if (short) 84.dp else 112.dp
                val titles = PositionsModel.columnTitles(period, short)
                // The scrolled row has no width bound, so the dividers get the table's width.
                val width = first + cell * (titles.size - 1)
                Column(Modifier.horizontalScroll(rememberScrollState())) {
                    HeaderRow(titles, sortColumn ?: DEFAULT_SORT, desc, first, cell, onSort)
                    groups.forEach { g ->
                        HorizontalDivider(Modifier.width(width), color = colors.grid)
                        val open = g.key !in collapsed
                        GroupRow(g, period, open, hidden, first, cell) { onToggle(g.key) }
                        if (open) {
                            // Term deposits stay first; sortedBy is stable, so the chosen order holds
                            // within each rank.
                            val rows = PositionsModel.termDepositsFirst(PositionsModel.sortRows(g.rows, sortColumn, desc, period))
                            rows.forEach { r ->
                                val edit = editOf(data, r)
                                PositionLine(r, period, hidden, data.logos, first, cell, edit)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Действие тапа по строке: правка в этом счёте или в первом счёте бумаги; без обработчика — null. */
private fun editOf(data: PositionsData, row: PositionRow): (() -> Unit)? {
    data.onEdit?.let { return { it(row) } }
    val onEditIn = data.onEditIn ?: return null
    val account = row.accounts.firstOrNull() ?: return null
    return { onEditIn(account, row) }
}

@Composable
private fun HeaderRow(titles: List<String>, current: Int, desc: Boolean, first: Dp, cell: Dp, onSort: (Int) -> Unit) {
    val colors = InvestTheme.colors
    Row(verticalAlignment = Alignment.Bottom) {
        titles.forEachIndexed { i, t ->
            // The arrow marks the sorted column and its direction.
            val mark = if (i == current) (if (desc) " ▼" else " ▲") else ""
            Text(
                t + mark,
                Modifier
                    .width(if (i == 0) first else cell)
                    .clickable(onClickLabel = tr("Сортировка")) { onSort(i) }
                    .padding(vertical = 6.dp, horizontal = 4.dp),
                color = if (i == current) colors.text else colors.muted,
                textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun GroupRow(g: PositionGroup, period: String, open: Boolean, hidden: Boolean, first: Dp, cell: Dp, onClick: () -> Unit) {
    val change = PositionsModel.change(g, period)
    Row(Modifier.clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            (if (open) "▾ " else "▸ ") + tr(g.title),
            Modifier.width(first).padding(horizontal = 4.dp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Quantity and price mean nothing for a group; the change, value and income line up under
        // their columns.
        Box(Modifier.width(cell * 2))
        Cell(if (change == null) DASH else fmtSigned(change, " ₽"), cell, hidden, tone(change), bold = true)
        Box(Modifier.width(cell))
        Cell(money(g.value) + " ₽", cell, hidden, bold = true)
        Cell(fmtSigned(g.pl, " ₽"), cell, hidden, tone(g.pl), bold = true)
        Cell(fmtSigned(g.plPct, "%"), cell, false, tone(g.plPct), bold = true)
    }
}

@Composable
private fun PositionLine(
    r: PositionRow,
    period: String,
    hidden: Boolean,
    logos: Map<String, LogoDto>,
    first: Dp,
    cell: Dp,
    onClick: (() -> Unit)?,
) {
    val colors = InvestTheme.colors
    // A deposit's change is its interest; other rows take the period's change.
    val (change, changePct) = PositionsModel.depositChange(r, period) ?: PositionsModel.change(r, period)
    // Currency and gold read by name, the rest by ticker, as the name column sorts.
    val label = if (r.group == "currency" || r.group == "gold") tr(r.name) else r.ticker.ifEmpty { r.name }
    Row(
        (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.width(first).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PositionLogo(r, logos)
            Column {
                Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (label != r.name && label != tr(r.name)) {
                    Text(r.name, color = colors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Cell(fmtQty(r.qty), cell, false)
        Cell(r.price?.let { money(it) + " ₽" } ?: DASH, cell, false)
        Cell(if (change == null) DASH else fmtSigned(change, " ₽"), cell, hidden, tone(change))
        Cell(fmtSigned(changePct, "%"), cell, false, tone(changePct))
        Cell(money(r.value) + " ₽", cell, hidden)
        Cell(fmtSigned(r.pl, " ₽"), cell, hidden, tone(r.pl))
        Cell(fmtSigned(r.plPct, "%"), cell, false, tone(r.plPct))
    }
}

/** Ячейка числа, прижатая вправо; суммы размываются через [AmountText]. */
@Composable
private fun Cell(text: String, width: Dp, hidden: Boolean, tone: Tone? = null, bold: Boolean = false) {
    Box(Modifier.width(width).padding(horizontal = 4.dp), contentAlignment = Alignment.CenterEnd) {
        AmountText(
            text,
            hidden,
            tone = tone,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = if (bold) FontWeight.SemiBold else null),
        )
    }
}

/** Логотип бумаги по тикеру, если сервер его дал и адрес разрешён; иначе первая буква. */
@Composable
private fun PositionLogo(r: PositionRow, logos: Map<String, LogoDto>, size: Dp = 28.dp) {
    val colors = InvestTheme.colors
    val url = logos[r.ticker]?.url
    val loader = LocalLogoLoader.current
    val letter: @Composable () -> Unit = {
        Box(Modifier.size(size).background(colors.panel2, CircleShape), contentAlignment = Alignment.Center) {
            Text(r.ticker.ifEmpty { r.name }.take(1).uppercase(), color = colors.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
    if (loader != null && Logos.isAllowed(url)) {
        SubcomposeAsyncImage(
            model = url,
            imageLoader = loader,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            loading = { letter() },
            error = { letter() },
            contentScale = ContentScale.Crop,
        )
    } else {
        letter()
    }
}
