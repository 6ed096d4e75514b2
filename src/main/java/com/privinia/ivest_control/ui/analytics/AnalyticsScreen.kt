/*
 * Shows a portfolio's structure as a half-ring chart plus a list, with one pager page per
 * portfolio and a first page that combines all of them. AnalyticsScreen keeps the shared state, so
 * it holds across pages and is saved across configuration changes. That state is the mode, the
 * hidden asset classes, the focused class and the excluded positions. In mode 0, ClassesPage shows
 * asset classes and can expand one class into its positions. In mode 1, AnalyticsPage shows
 * individual positions that can be excluded from the percentages. Both feed SemiDonut, which
 * animates each sector's sweep and draws it with roundedSector.
 */
package com.privinia.ivest_control.ui.analytics

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.privinia.ivest_control.domain.format.money
import com.privinia.ivest_control.domain.format.pyFixed
import com.privinia.ivest_control.domain.format.pyFixedRu
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.AnalyticsModel
import com.privinia.ivest_control.domain.overview.PositionGroup
import com.privinia.ivest_control.domain.overview.Share
import com.privinia.ivest_control.ui.calendar.GlowChip
import com.privinia.ivest_control.ui.components.AmountText
import com.privinia.ivest_control.ui.components.Segmented
import com.privinia.ivest_control.ui.main.MainUiState
import com.privinia.ivest_control.ui.portfolio.Card
import com.privinia.ivest_control.ui.portfolio.ScreenColumn
import com.privinia.ivest_control.ui.theme.InvestTheme

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import kotlinx.coroutines.launch

// ключ сводной доли «Остальное»
private const val OTHER_KEY = "~other"

// сколько бумаг показываем по отдельности, остальные сворачиваются в «Остальное»
private const val PAPERS_MAX = 15

/**
 * Colors are picked by index modulo the list size, so any index maps to one of these twelve
 * colors.
 */
private val PALETTE = listOf(
    0xFF4C8DF6, 0xFF2BC896, 0xFFF5A623, 0xFFE8628C,
    0xFF8E7CF0, 0xFF22AB94, 0xFFF0784B, 0xFF5BC0EB,
    0xFFB8D44A, 0xFFD96BD0, 0xFFE5C04B, 0xFF7FB3A8
).map { Color(it) }

// цвет сводной доли «Остальное»
private val OTHER_COLOR = Color(0xFF9AA0A6)

// классы активов в этом порядке получают цвета палитры по индексу
private val CLASS_ORDER = listOf(
    "shares", "shares_us", "shares_cn", "shares_other", "bonds",
    "funds", "gold", "currency", "deposits"
)

/**
 * Formats a percentage to one decimal place, using pyFixed for English and pyFixedRu otherwise,
 * then appends a percent sign.
 */
private fun pctText(x: Double): String =
    (if (I18n.isEn) pyFixed(x, 1) else pyFixedRu(x, 1)) + "%"

@Composable
fun AnalyticsScreen(s: MainUiState) {
    // первая вкладка (null) — все портфели вместе
    val tabs = listOf<String?>(null) + s.view.portfolios.map { it.name }
    // The page count is read from tabs.size through a lambda, so the pager follows the portfolio
    // list as it grows or shrinks.
    val pager = rememberPagerState { tabs.size }
    val scope = rememberCoroutineScope()
    // 0 shows asset classes (ClassesPage) and 1 shows all positions (AnalyticsPage).
    var mode by rememberSaveable { mutableStateOf(AnalyticsModel.BY_CLASS) }
    // исключённые бумаги в виде "портфель|ключ"
    var excluded by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Class keys hidden on every page at once, not per portfolio.
    var hiddenClasses by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The class key expanded in ClassesPage; it is shared by all pages, and a page whose classes
    // lack this key simply ignores it.
    var focus by rememberSaveable { mutableStateOf<String?>(null) }
    ScreenColumn {
        PrimaryScrollableTabRow(
            selectedTabIndex = pager.currentPage.coerceIn(0, tabs.lastIndex),
            containerColor = Color.Transparent,
            edgePadding = 0.dp
        ) {
            tabs.forEachIndexed { i, name ->
                Tab(
                    selected = pager.currentPage == i,
                    onClick = { scope.launch { pager.animateScrollToPage(i) } },
                    text = {
                        Text(
                            name ?: tr("Все портфели"),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                )
            }
        }
        // Switching mode clears focus, so returning to the classes view always starts collapsed.
        Segmented(
            listOf(AnalyticsModel.BY_CLASS, AnalyticsModel.BY_PAPER),
            mode,
            { tr(if (it == AnalyticsModel.BY_CLASS) "Активы" else "Все позиции") },
            {
                mode = it
                focus = null
            },
            Modifier.fillMaxWidth(),
            true
        )
        // Chips come from the groups with no portfolio name and only those with a positive value;
        // with a single class there is nothing to toggle, so no chips are shown.
        val classes = s.view.groups().orEmpty().filter { it.value > 0.0 }
        if (classes.size > 1) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                classes.forEach { g ->
                    val on = g.key !in hiddenClasses
                    GlowChip(on, classColor(g.key), tr(g.title)) {
                        // A tap toggles the chip's class. The change is ignored if it would leave
                        // no class visible. For example, with classes A and B and A already
                        // hidden, tapping B gives next = [A, B], which leaves none, so nothing
                        // changes.
                        val next = if (on) hiddenClasses + g.key else hiddenClasses - g.key
                        // хотя бы один класс должен остаться видимым
                        if (classes.any { it.key !in next }) {
                            hiddenClasses = next
                            // Hiding the focused class also drops the focus, so the page does not
                            // stay expanded on an invisible class.
                            if (g.key == focus) focus = null
                        }
                    }
                }
            }
        }
        HorizontalPager(
            state = pager,
            pageSpacing = 16.dp,
            verticalAlignment = Alignment.Top
        ) { page ->
            val name = tabs[page]
            // The combined tab uses "all" as its id. Exclusions are stored as "pid|key", so
            // excluding K on tab P1 ("P1|K") leaves K counted on every other tab.
            val pid = name ?: "all"
            val groups = s.view.groups(name)?.filter { it.key !in hiddenClasses }
            // Only this page's exclusions are kept, with the "pid|" prefix stripped, leaving plain
            // share keys.
            val excl = excluded
                .filter { it.startsWith("$pid|") }
                .map { it.removePrefix("$pid|") }
                .toSet()
            if (mode == AnalyticsModel.BY_CLASS) {
                ClassesPage(groups, focus, s.hidden, s.loadedOnce) { key ->
                    focus = if (focus == key) null else key
                }
            } else {
                // Remembered with groups and excl as keys, so the per-position breakdown is
                // rebuilt only when either changes. PAPERS_MAX and OTHER_KEY are passed so that
                // positions beyond the limit are folded into one summary share titled "Остальное".
                val shares = remember(groups, excl) {
                    groups?.let {
                        AnalyticsModel.withOther(
                            AnalyticsModel.byPaper(it),
                            excl,
                            PAPERS_MAX,
                            OTHER_KEY,
                            tr("Остальное")
                        )
                    }
                }
                // The tap handler turns the page-local key back into "pid|key" and toggles it in
                // the shared exclusion list.
                AnalyticsPage(shares, excl, s.hidden, s.loadedOnce) { key ->
                    val k = "$pid|$key"
                    excluded = if (k in excluded) excluded - k else excluded + k
                }
            }
        }
    }
}

/**
 * Known classes take their CLASS_ORDER index, so "bonds" (index 4) gets PALETTE[4]. Unknown keys
 * fall back to the key's hash with the sign bit masked off. That keeps the modulo non-negative and
 * gives the same color for the same key.
 */
fun classColor(key: String): Color {
    val i = CLASS_ORDER.indexOf(key).takeIf { it >= 0 } ?: ((key.hashCode() and 0x7fffffff))
    return PALETTE[i % PALETTE.size]
}

@Composable
private fun ClassesPage(
    groups: List<PositionGroup>?,
    focus: String?,
    hidden: Boolean,
    loaded: Boolean,
    onFocus: (String) -> Unit
) {
    val c = InvestTheme.colors
    // NB: класс → переведённое название
    val shares = groups?.let { AnalyticsModel.byClass(it).map { s -> s.copy(title = tr(s.title)) } }
    Card {
        when {
            // Null means there is no data for this page: after the first load it is reported as
            // missing, before it as still loading.
            shares == null -> Text(
                tr(if (loaded) "Нет данных по этому портфелю" else "Загружаю…"),
                color = c.muted
            )
            shares.isEmpty() -> Text(tr("Позиций нет"), color = c.muted)
            else -> {
                // Focus counts only if this page has that class, so a focus set on another tab
                // does not expand anything here.
                val sel = focus?.takeIf { k -> shares.any { it.key == k } }
                val paper = if (sel != null) {
                    // The selected class's groups are broken down into positions. Those positions
                    // are colored by their order in the list, and the summary share always gets
                    // OTHER_COLOR.
                    AnalyticsModel.byPaper(groups.orEmpty().filter { it.key == sel })
                } else null
                // бумаги выбранного класса красим палитрой по порядку, «Остальное» — своим цветом
                val pColor = paper?.mapIndexed { i, s ->
                    s.key to (if (s.key == OTHER_KEY) OTHER_COLOR else PALETTE[i % PALETTE.size])
                }?.toMap().orEmpty()
                // No exclusions apply in the classes view, so percentages are taken over every
                // visible share.
                val cPct = AnalyticsModel.percent(shares, emptySet())
                val pPct = paper?.let { AnalyticsModel.percent(it, emptySet()) }.orEmpty()
                // When a class is expanded, the ring shows its positions and that class's total.
                // drawKey = sel restarts the grow animation and resets the sector state each time
                // the focus changes.
                if (paper != null) {
                    SemiDonut(
                        paper.map { Triple(it.key, pColor.getValue(it.key), pPct[it.key] ?: 0.0) },
                        paper.sumOf { it.value },
                        hidden,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        drawKey = sel
                    )
                } else {
                    // Without a focus, the ring shows classes in their class colors, and its total
                    // is the sum of all visible classes.
                    SemiDonut(
                        shares.map { Triple(it.key, classColor(it.key), cPct[it.key] ?: 0.0) },
                        shares.sumOf { it.value },
                        hidden,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    )
                }
                shares.forEach { s ->
                    val dim by animateFloatAsState(
                        if (sel != null && sel != s.key) 0.4f else 1f,
                        tween(400),
                        label = "dim"
                    )
                    ShareRow(
                        title = s.title,
                        value = s.value,
                        pct = cPct[s.key] ?: 0.0,
                        color = classColor(s.key),
                        hidden = hidden,
                        // NB: приглушаем по прозрачности, не СЕРЫМ — гаснет и текст
                        modifier = Modifier.graphicsLayer { alpha = dim },
                        bold = sel == s.key,
                        onClick = { onFocus(s.key) }
                    )
                    // The focused class's positions are listed right under its row, indented and
                    // in the smaller style. These rows get no click handler.
                    if (sel == s.key && paper != null) {
                        paper.forEach { ps ->
                            ShareRow(
                                title = ps.title,
                                value = ps.value,
                                pct = pPct[ps.key] ?: 0.0,
                                color = pColor.getValue(ps.key),
                                hidden = hidden,
                                modifier = Modifier.padding(start = 20.dp),
                                small = true
                            )
                        }
                    }
                }
                Text(
                    tr(
                        if (sel == null) {
                            "Нажмите на актив, чтобы увидеть его позиции."
                        } else {
                            "Нажмите на актив ещё раз, чтобы вернуться ко всем активам."
                        }
                    ),
                    color = c.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun ShareRow(
    title: String,
    value: Double,
    pct: Double,
    color: Color,
    hidden: Boolean,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    small: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val c = InvestTheme.colors
    // The row is clickable only when onClick is given. The small variant uses tighter vertical
    // padding, a narrower color bar and bodyMedium text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = if (small) 5.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(Modifier.width(if (small) 10.dp else 14.dp).height(6.dp).background(color, RoundedCornerShape(3.dp)))
        Text(
            title,
            fontWeight = if (bold) FontWeight.SemiBold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
            style = if (small) MaterialTheme.typography.bodyMedium else LocalTextStyle.current
        )
        AmountText(
            money(value) + " ₽",
            hidden,
            tone = Tone.MUTED,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            pctText(pct),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.width(56.dp),
            style = if (small) MaterialTheme.typography.bodyMedium else LocalTextStyle.current
        )
    }
}

@Composable
private fun AnalyticsPage(
    shares: List<Share>?,
    excluded: Set<String>,
    hidden: Boolean,
    loaded: Boolean,
    onToggle: (String) -> Unit
) {
    val c = InvestTheme.colors
    Card {
        when {
            shares == null -> Text(
                tr(if (loaded) "Нет данных по этому портфелю" else "Загружаю…"),
                color = c.muted
            )
            shares.isEmpty() -> Text(tr("Позиций нет"), color = c.muted)
            else -> {
                // Colors follow each share's position in the list, so reordering the shares
                // changes their colors. The summary share keeps OTHER_COLOR.
                val colors = shares.mapIndexed { i, s ->
                    s.key to (if (s.key == OTHER_KEY) OTHER_COLOR else PALETTE[i % PALETTE.size])
                }.toMap()
                // Percentages are computed with the excluded keys passed in. The ring's total
                // below likewise sums only shares that are not excluded.
                val pct = AnalyticsModel.percent(shares, excluded)
                // Excluded shares are still passed to the ring, so their sectors can animate out
                // rather than disappear at once.
                SemiDonut(
                    shares.map { Triple(it.key, colors.getValue(it.key), pct[it.key] ?: 0.0) },
                    shares.filter { it.key !in excluded }.sumOf { it.value },
                    hidden,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                )
                shares.forEach { s ->
                    val off = s.key in excluded
                    // Tapping anywhere on the row toggles the position's exclusion through
                    // onToggle.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onToggle(s.key) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Excluded rows fade the color bar to 30%, strike through and mute the
                        // title, and show a dash instead of a percentage.
                        Box(
                            Modifier
                                .width(14.dp)
                                .height(6.dp)
                                .background(colors.getValue(s.key).copy(alpha = if (off) 0.3f else 1f), RoundedCornerShape(3.dp))
                        )
                        Text(
                            s.title,
                            color = if (off) c.muted else c.text,
                            textDecoration = if (off) TextDecoration.LineThrough else null,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        AmountText(
                            money(s.value) + " ₽",
                            hidden,
                            tone = Tone.MUTED,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            if (off) "—" else pctText(pct[s.key] ?: 0.0),
                            color = if (off) c.muted else c.text,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                            modifier = Modifier.width(56.dp)
                        )
                    }
                }
                Text(
                    tr("Нажмите на позицию, чтобы не учитывать её. Нажмите ещё раз, чтобы вернуть."),
                    color = c.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Сектор кольца между углами from и to: наружная дуга, радиальные края и
// внутренняя дуга; все четыре угла скруглены квадратичными кривыми.
private fun roundedSector(
    center: Offset,
    outer: Float,
    inner: Float,
    from: Float,
    to: Float,
    corner: Float
): Path {
    // Angles are in degrees. The corner radius is capped at half the inner arc length and at half
    // the ring's thickness. For example, with sweep 10°, inner 100, outer 120 and corner 6, the
    // caps are 8.73 and 10, so cap stays 6.
    val sweep = to - from
    // скругление не больше половины сектора у внутренней кромки и половины толщины кольца
    val cap = min(
        corner,
        min((Math.toRadians(sweep.toDouble()) * inner / 2.0).toFloat(), (outer - inner) / 2f)
    )
    // da and di convert the cap length into an angle on the outer and inner arcs. With cap 6, this
    // gives about 2.86° on radius 120 and 3.44° on radius 100.
    val da = Math.toDegrees((cap / outer).toDouble()).toFloat()
    val di = Math.toDegrees((cap / inner).toDouble()).toFloat()
    val oRect = Rect(center, outer)
    val iRect = Rect(center, inner)
    return Path().apply {
        // The outline starts on the "from" edge, cap short of the outer rim. Each quadratic uses
        // the sharp corner point as its control, which rounds that corner.
        var tmp = roundedSectorPoint(center, outer - cap, from)
        moveTo(tmp.x, tmp.y)
        var ctl = roundedSectorPoint(center, outer, from)
        tmp = roundedSectorPoint(center, outer, from + da)
        quadraticTo(ctl.x, ctl.y, tmp.x, tmp.y)
        // The sweep is clamped at 0 so a sector narrower than two corner angles still makes a
        // valid path, made of corner curves only.
        arcTo(
            oRect, from + da, maxOf(sweep - 2f * da, 0f), false
        )
        ctl = roundedSectorPoint(center, outer, to)
        tmp = roundedSectorPoint(center, outer - cap, to)
        quadraticTo(ctl.x, ctl.y, tmp.x, tmp.y)
        // The straight radial edge along the "to" side runs inward, stopping cap short of the
        // inner rim.
        tmp = roundedSectorPoint(center, inner + cap, to)
        lineTo(tmp.x, tmp.y)
        ctl = roundedSectorPoint(center, inner, to)
        tmp = roundedSectorPoint(center, inner, to - di)
        quadraticTo(ctl.x, ctl.y, tmp.x, tmp.y)
        // внутренняя дуга идёт в обратную сторону
        arcTo(
            iRect, to - di, -maxOf(sweep - 2f * di, 0f), false
        )
        // The last corner returns to the "from" edge near the inner rim, and close() draws the
        // straight edge back to the start.
        ctl = roundedSectorPoint(center, inner, from)
        tmp = roundedSectorPoint(center, inner + cap, from)
        quadraticTo(ctl.x, ctl.y, tmp.x, tmp.y)
        close()
    }
}

/**
 * Converts polar to screen coordinates. Because the y axis points down, larger angles turn
 * clockwise: 180° lies left of the center and 270° straight above it.
 */
private fun roundedSectorPoint(center: Offset, radius: Float, angleDeg: Float): Offset {
    val rad = Math.toRadians(angleDeg.toDouble())
    return Offset(
        center.x + radius * cos(rad).toFloat(),
        center.y + radius * sin(rad).toFloat()
    )
}

@Composable
private fun SemiDonut(
    parts: List<Triple<String, Color, Double>>,
    total: Double,
    hidden: Boolean,
    modifier: Modifier,
    drawKey: Any? = null
) {
    val c = InvestTheme.colors
    // рост дуги 0 → 1, заново при смене drawKey
    val grow = remember(drawKey) { Animatable(0f) }
    LaunchedEffect(drawKey) { grow.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
    // в первом кадре сектора сразу стоят на месте, появившиеся позже растут из нуля
    var started by remember(drawKey) { mutableStateOf(false) }
    // ключи и цвета секторов прошлого кадра: исчезающие доли дотаивают до нуля
    var pFrame by remember(drawKey) { mutableStateOf(emptyList<Pair<String, Color>>()) }
    val froms = pFrame.map { it.first }
    // Keys from the previous frame are merged with the current ones. Vanished sectors therefore
    // stay in order, with a target of 0, and shrink away.
    val keys = AnalyticsModel.mergeOrder(froms, parts.map { it.first })
    // Current colors are added after the previous frame's, so they win for keys present in both.
    val pColors: Map<String, Color> = (pFrame + parts.map { it.first to it.second }).toMap()
    val secDegs = AnalyticsModel.arcSweeps(parts.map { it.third })
    // A key missing from targets is a vanishing sector, and its target falls back to 0.
    val targets: Map<String, Float> = parts.map { it.first }.zip(secDegs).toMap()
    // у каждого сектора своя анимация угла
    val visuals = keys.map { k ->
        key(k) {
            val target = targets[k] ?: 0f
            // The initial value depends on started. On the first frame, sectors start at their
            // target sweep; sectors that appear later start from 0 and grow.
            val sa = remember { Animatable(if (started) 0f else target) }
            // Any change of a sector's target sweep animates it there over 600 ms.
            LaunchedEffect(target) { sa.animateTo(target, tween(600, easing = FastOutSlowInEasing)) }
            pColors.getValue(k) to sa.value
        }
    }
    // запоминаем кадр: живые доли и ещё не дотаявшие
    SideEffect {
        started = true
        pFrame = keys.zip(visuals)
            .filter { (k, v) -> k in targets || v.second > 0.01f }
            .map { (k, _) -> k to pColors.getValue(k) }
    }

    // A 2:1 box fits the half ring exactly: its height equals the radius, half the width.
    Box(modifier = modifier.aspectRatio(2f), contentAlignment = Alignment.BottomCenter) {
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(2f)) {
            // The ring is 5.5% of the width thick, its outer radius is half the width, and its
            // center sits at the bottom middle. The arcs thus span 180° to 360° across the top.
            val sw = size.width * 0.055f
            val r = size.width / 2f
            val center = Offset(size.width / 2f, size.height)
            val corner = sw * 0.3f
            val appear = grow.value
            // This is the reveal limit. At appear = 0.5 it is 270°, so sectors are clipped at the
            // top of the ring.
            val end0 = (180f + min(appear * 180f, 180f))
            var fl = 180f
            for ((color, level) in visuals) {
                // fl accumulates sector starts from the left end. Invisible sectors are skipped
                // without taking space, and slivers of 0.3° or less after clipping are not drawn.
                if (level <= 0.01f) continue
                val gEnd = min(fl + level, end0)
                if (gEnd - fl > 0.3f) {
                    drawPath(roundedSector(center, r, r - sw, fl, gEnd, corner), color)
                }
                // зазор между секторами растёт с долей, но не больше 1.6°
                fl += level + min(1f, level / 2.5f) * AnalyticsModel.ARC_GAP
            }
        }
        // The total label sits centered inside the ring, near its bottom edge. AmountText receives
        // hidden, which it uses to mask the sum.
        Column(
            modifier = Modifier.padding(bottom = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(tr("Всего"), color = c.muted, style = MaterialTheme.typography.bodyMedium)
            AmountText(
                money(total) + " ₽",
                hidden,
                style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}
