/*
 * Renders the combined all-accounts screen and the single-account screen from a MainUiState, and
 * sends every tap back through PortfolioActions. Both screens build the same pieces. A total card
 * shows an amount that counts up and can be tapped to cycle currency. Below it, a period delta
 * switches between day and all-time text with a crossfade, and a positions table keeps its
 * collapsed groups under a per-screen key. The all-accounts screen lays portfolio cards out in a
 * grid whose column count depends on width. The account screen finds its portfolio by id and
 * leaves once loading has finished and that id is absent.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.format.DisplayCurrency
import com.privinia.ivest_control.domain.format.Fx
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.format.ToneText
import com.privinia.ivest_control.domain.format.dayChangeText
import com.privinia.ivest_control.domain.format.totalChangeText
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.AllTime
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.overview.PositionGroup
import com.privinia.ivest_control.domain.overview.PositionsModel
import com.privinia.ivest_control.domain.overview.Totals
import com.privinia.ivest_control.ui.components.AmountText
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.DeltaText
import com.privinia.ivest_control.ui.components.ErrorBanner
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.components.Segmented
import com.privinia.ivest_control.ui.components.Skeleton
import com.privinia.ivest_control.ui.components.livingGradient
import com.privinia.ivest_control.ui.components.rememberCountUp
import com.privinia.ivest_control.ui.main.MainUiState
import com.privinia.ivest_control.ui.main.Period
import com.privinia.ivest_control.ui.main.ScreenKey
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.portfolioColors
import java.time.format.DateTimeFormatter

private val deleteButtonIcon: @Composable () -> Unit = { Icon(InvestIcons.delete, tr("Удалить портфель"), tint = InvestTheme.colors.down) }

private val addPositionIcon: @Composable RowScope.() -> Unit  = {
    Icon(InvestIcons.add, tr("Добавить позицию"))
}

private val dealsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Сделки"), textAlign = TextAlign.Center)
}

/**
 * Day.month hour:minute with no year; 5 March at 14:07 prints as "05.03 14:07".
 */
private val UPDATED = DateTimeFormatter.ofPattern("dd.MM HH:mm")

/** Строка изменения за выбранный период, с кроссфейдом при смене. */
@Composable
private fun PeriodDelta(state: MainUiState, day: ToneText, all: ToneText) {
    // Only Period.ALL picks the all-time text; every other period shows the day text. Crossfade
    // runs whenever the chosen ToneText changes, and an empty text draws nothing, leaving the row
    // blank.
    val shown = if (state.period == Period.ALL) all else day
    Crossfade(shown, label = "period") { t ->
        if (t.text.isNotEmpty()) DeltaText(t.text, state.hidden, t.tone, MaterialTheme.typography.titleMedium)
    }
}
/**
 * Picks the all-time change from three sources in order: the server's allTime figures, then sums
 * over the groups, then the total alone with no change or base.
 */
private fun allText(total: Double?, groups: List<PositionGroup>?, fx: Fx = Fx.RUB, allTime: AllTime? = null): ToneText {
    // Серверный «всё время» — достоверное значение, как приходит; иначе клиентская сверка.
    if (allTime != null) return totalChangeText(fx.of(total), fx.of(allTime.plTotal), fx.of(allTime.base), fx.currency.sign)
    if (groups == null) return totalChangeText(fx.of(total), null, sign = fx.currency.sign)
    // Base is the total minus the summed day P&L. With a total of 1000 and group pl values of 30
    // and 20, dayBase is 50 and the base is 950. A group whose plTotal is null contributes its pl
    // instead, so plTotal 100 plus a null group with pl 20 gives 120. A null total makes the base
    // null.
    val dayBase = groups.sumOf { it.pl }
    return totalChangeText(
        fx.of(total),
        fx.of(groups.sumOf { it.plTotal ?: it.pl }),
        fx.of(total?.minus(dayBase)),
        fx.currency.sign,
    )
}
/**
 * A null Totals passes null for the total, the day change and daySince alike.
 */
private fun fxDayText(t: Totals?, fx: Fx): ToneText =
    dayChangeText(fx.of(t?.total), fx.of(t?.day), t?.daySince, fx.currency.sign)

/** Общая сумма: count-up и тап → следующая валюта, если доступно больше одной. */
@Composable
private fun TotalAmount(raw: Double?, state: MainUiState, actions: PortfolioActions, style: TextStyle, key: String) {
    val fx = state.fx
    // The key differs per screen: "all" for the combined card and "p" plus the id for an account.
    val shown = rememberCountUp(raw, key)
    // The amount becomes tappable only when the current rates allow more than one display
    // currency. With one currency it gets a plain Modifier and no click label.
    val multi = DisplayCurrency.available(state.view.rates()).size > 1
    // A dash is shown both while the count-up value is null and when the formatter returns null.
    AmountText(
        if (shown == null) "—" else fx.amount(shown) ?: "—",
        state.hidden,
        if (multi) Modifier.clickable(onClickLabel = tr("Показать в другой валюте"), onClick = actions.cycleCurrency) else Modifier,
        style = style,
    )
    // The rate line appears only when the display currency is not rubles.
    if (!fx.isRub) Text(fx.rateText, color = InvestTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * A known brand's title wins; otherwise the broker title from the view is used.
 */
fun brandTitle(s: MainUiState, p: PortfolioInfo): String {
    val b = Brands.byKey(p.brand)?.title ?: tr(s.view.brokerTitle(p.name))
    // Returns empty when the title equals the portfolio name, so the header does not repeat the
    // name. AccountScreen drops empty parts before joining.
    return if (b == p.name) "" else b
}

@Composable
fun AllAccountsScreen(s: MainUiState, a: PortfolioActions) {
    val colors = InvestTheme.colors
    val portfolios = s.view.labels()
    val loadingLabels = s.loadingLabels
    ScreenColumn {
        // With no update time the bar text is empty, while the loading flag and refresh still
        // apply.
        SubBar(s.updatedAt?.let { tr("Данные на {0}", it) } ?: "", s.overviewLoading, a.refresh)
        Segmented(Period.entries, s.period, { it.title }, a.setPeriod, Modifier.fillMaxWidth(), true)
        s.serverError?.let { ErrorBanner(it, onClose = a.dismissServerError) }
        // One banner per label that has an error, each without a close action.
        s.view.errors().forEach { (lbl, err) -> ErrorBanner(tr("{0}: нет данных — {1}", lbl, tr(err))) }

        // Тон фона карточки — по суммарному изменению всех групп за период.
        val agg = s.view.groups()?.mapNotNull { PositionsModel.change(it, s.period.key) }
            ?.takeIf { it.isNotEmpty() }?.sum()
        // UP for a sum of zero or more, DOWN below zero. The tone then becomes null when the sum
        // is exactly 0 or any label is still loading, so the gradient is tinted only by a settled,
        // non-zero change.
        val aggTone = agg?.let { if (it >= 0) Tone.UP else Tone.DOWN }
            ?.takeIf { agg != null && agg != 0.0 && s.loadingLabels.isEmpty() }
        Card(modifier = Modifier.livingGradient(aggTone)) {
            Text(tr("Все счета вместе"), color = colors.muted, style = MaterialTheme.typography.titleMedium)
            val rt = s.view.overview?.total
            // While any portfolio is loading, both the amount and the delta are replaced by
            // skeletons.
            if (s.loadingLabels.isNotEmpty()) {
                Skeleton(width = 220.dp, height = 34.dp)
                Skeleton(width = 240.dp, height = 14.dp)
            } else {
                TotalAmount(rt?.value, s, a, MaterialTheme.typography.displaySmall, "all")
                val fx = s.fx
                // The day text is built only when both the value and the day change exist.
                // Otherwise an empty muted text is passed, which PeriodDelta draws as nothing.
                PeriodDelta(s,
                    if (rt?.value != null && rt.day != null) dayChangeText(fx.of(rt.value), fx.of(rt.day), sign = fx.currency.sign)
                    else ToneText("", Tone.MUTED),
                    allText(rt?.value, s.view.groups(), fx, s.view.allTime()),
                )
            }
        }

        // The empty-state prompt waits for the first load, so it does not show before data
        // arrives.
        if (portfolios.isEmpty() && s.loadedOnce) Text(tr("Добавьте первый портфель"), color = colors.muted)

        // Карточки портфелей — в сетку: 1 на узком экране, 2–3 на широком.
        val palette = portfolioColors(s.view.portfolios, s.colorChoices)
        BoxWithConstraints {
            // At 700dp wide there are 2 columns, at 900dp or more there are 3, and below 600dp
            // there is 1.
            val cols = when { maxWidth >= 900.dp -> 3; maxWidth >= 600.dp -> 2; else -> 1 }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked leaves the last row short when the count does not divide evenly.
                s.view.portfolios.chunked(cols).forEach { rows ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        rows.forEach { p ->
                            PortfolioCard(p, s, palette[p.name] ?: colors.accent, p.name in loadingLabels,
                                Modifier.weight(1f)) { a.open(p.id) }
                        }
                        // With 5 portfolios and 3 columns, the second row holds 2 weighted cards
                        // plus 1 weighted spacer, so its cards keep the same width as those above.
                        repeat(cols - rows.size) { Spacer(Modifier.weight(1f)) } // не растягивать последнюю на ряду
                    }
                }
            }
        }

        // Collapsed groups for this table are stored under "all", apart from the per-account keys
        // built with ScreenKey.portfolio.
        PositionsCard(PositionsData(s.view.groups(), s.positionsError, s.view.logos(), onEditIn = a.editIn), s.period.key, s.hidden, s.sortColumn, s.sortDescending, s.collapsed["all"] ?: emptySet(), a.sort) { a.toggleGroup("all", it) }
    }
}

@Composable
private fun PortfolioCard(p: PortfolioInfo, s: MainUiState, accent: Color, loading: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colors = InvestTheme.colors
    val tot = s.totals[p.name]; val err = s.view.errors()[p.name]
    Row(
        modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(colors.panel).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        ColorDot(accent)
        Text(p.name, fontWeight = FontWeight.SemiBold, maxLines = 2, modifier = Modifier.weight(1f))
        if (loading) Skeleton(width = 90.dp, height = 18.dp)
        else if (err != null) Text(tr("нет данных"), color = colors.down, style = MaterialTheme.typography.bodySmall)
        else AmountText(if (tot != null) s.fx.amount(tot.total) ?: "—" else "—", s.hidden, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun DeleteButton(id: Long, a: PortfolioActions) {
    // The tap only hands the id to askDelete; nothing is removed here.
    IconButton(onClick = { a.askDelete(id) }) { Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = InvestTheme.colors.down) }
}

/** Краткая подпись налогового режима для шапки. */
fun regimeShort(regime: String): String = Regime.entries.find { it.key == regime }?.short ?: Regime.BROKER.short

@Composable
fun AccountScreen(s: MainUiState, id: Long, a: PortfolioActions) {
    val colors = InvestTheme.colors
    val port = s.view.portfolios.firstOrNull { it.id == id }
    // An unknown id shows an empty title bar until the first load finishes. The effect is keyed on
    // loadedOnce, so it runs again when that flag turns true and then calls back.
    if (port == null) {
        LaunchedEffect(s.loadedOnce) { if (s.loadedOnce) a.back() }
        ScreenColumn { Title("", onBack = a.back) }
        return
    }
    val accent = portfolioColors(s.view.portfolios, s.colorChoices)[port.name] ?: colors.accent
    val tot = s.totals[port.name]; val err = s.view.errors()[port.name]
    ScreenColumn {
        // Шапка: брокер, режим и дата данных; справа — удаление счёта.
        SubBar(listOf(brandTitle(s, port), regimeShort(port.taxRegime), if (err == null) (s.updatedAt?.let { tr("данные на {0}", it) } ?: "") else "").filter { it.isNotEmpty() }.joinToString(" · "), s.overviewLoading, a.refresh, onBack = a.back) { DeleteButton(id, a) }

        // Период — единый для шапки и таблицы.
        Segmented(Period.entries, s.period, { it.title }, a.setPeriod, Modifier.fillMaxWidth(), true)

        s.serverError?.let { ErrorBanner(it, onClose = a.dismissServerError) }
        // The account error also blanks the update date in the header and replaces the card
        // amount.
        if (err != null) ErrorBanner(tr("Нет данных — {0}", tr(err)))

        // Единый блок: стоимость счёта и изменение за период.
        Card(modifier = Modifier.livingGradient()) {
            Text(tr("Стоимость счёта"), color = colors.muted, style = MaterialTheme.typography.titleMedium)
            // Only this portfolio's name in loadingLabels triggers the skeletons; other accounts
            // still loading do not.
            if (port.name in s.loadingLabels) { Skeleton(width = 220.dp, height = 34.dp); Skeleton(width = 240.dp, height = 14.dp) }
            else {
                val at = tot?.at
                TotalAmount(tot?.total, s, a, MaterialTheme.typography.displaySmall, "p$id")
                // The day text comes from this account's totals, and the all-time text from its
                // own groups and allTime.
                PeriodDelta(s, fxDayText(tot, s.fx), allText(tot?.total, s.view.groups(port.name), s.fx, s.view.allTime(port.name)))
                // The "updated" line is shown only when the totals carry an at time.
                if (at != null) Text(tr("обновлено {0}", at.format(UPDATED)), color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Пополнить / списать — два равных действия под блоком стоимости, высотой не меньше 48dp.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // openTrades gets true for the top-up button and false for the withdraw button.
            Button(onClick = { a.openTrades(id, true) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(tr("Пополнить"), textAlign = TextAlign.Center) }
            OutlinedButton(onClick = { a.openTrades(id, false) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(tr("Списать"), textAlign = TextAlign.Center) }
        }

        // Без позиций счёта: общая ошибка сервера, а после первой загрузки — причина по счёту.
        val rows = s.view.groups(port.name)
        // An error is computed only when the account has no rows. The shared positionsError comes
        // first. After the first load, the account's own error follows, or the "broker did not
        // answer" text when there is none. Before the first load the result is null.
        val rowsError = if (rows == null) {
            if (s.positionsError != null) s.positionsError
            else if (s.loadedOnce) tr("Позиции не получены — {0}", tr(err ?: "брокер не ответил"))
            else null
        } else null
        // A per-account key, so groups collapsed in one account stay independent of other accounts
        // and of the "all" table.
        val key = ScreenKey.portfolio(id)
        PositionsCard(PositionsData(
            groups = rows,
            error = rowsError,
            logos = s.view.logos(),
            onEdit = { row -> a.editPosition(id, row) },
        ), s.period.key, s.hidden, s.sortColumn, s.sortDescending, s.collapsed[key] ?: emptySet(), a.sort) { a.toggleGroup(key, it) }
    }
}
