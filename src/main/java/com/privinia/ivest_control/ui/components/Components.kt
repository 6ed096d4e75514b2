/*
 * Builds shared Compose pieces for the investment screens, drawing every colour from
 * InvestTheme.colors. A money string flows from DeltaText, which strips a trend arrow, to
 * AmountText, which picks a tone colour and a blur radius, to blurredMoney, which swaps each
 * amount found by moneySpans for a blurred placeholder. The skeleton's endless shimmer animation
 * is the only changing state; everything else is redrawn from its parameters. The segmented
 * control is stateless: the caller holds the selection and updates it through onSelect.
 */
package com.privinia.ivest_control.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.format.moneySpans
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * Общие UI-примитивы, включая баннер ошибки.
 */

private const val BLUR_PLACEHOLDER = "88 888"

/** Высота сегмент-контрола в компактном режиме. */
private val COMPACT_HEIGHT = 34.dp

/** Мигающий плейсхолдер загрузки. */
@Composable
fun Skeleton(
    modifier: Modifier = Modifier,
    width: Dp? = 120.dp,
    height: Dp = 18.dp,
) {
    val colors = InvestTheme.colors
    // The transition restarts the shimmer forever while the skeleton is in composition.
    val t = rememberInfiniteTransition(label = "skeleton")
    // shine moves linearly from -1 to 2 every 1300 ms, then jumps back to -1.
    val shine by t.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart),
        label = "shine"
    )
    // The gradient band is 400 px wide and ends at shine*400, so it runs from -800..-400 px at
    // shine=-1 to 400..800 px at shine=2, measured from the box's left edge.
    val brush = Brush.linearGradient(
        colors = listOf(colors.skeletonBase, colors.skeletonShine, colors.skeletonBase),
        start = Offset(shine * 400f - 400f, 0f),
        end = Offset(shine * 400f, 0f)
    )
    // A null width adds no width here, leaving the size to the caller's modifier; clipping before
    // background gives the gradient rounded corners.
    Box(
        modifier
            .then(if (width != null) Modifier.width(width) else Modifier)
            .height(height)
            .clip(RoundedCornerShape(6.dp))
            .background(brush)
    )
}

/** Красная плашка ошибки вверху экрана. */
@Composable
fun ErrorBanner(text: String, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    val c = InvestTheme.colors
    // No end padding is applied, so the close button sits flush at the right edge.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.errBg)
            .border(1.dp, c.down, RoundedCornerShape(10.dp))
            .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes all width left over by the button, so long messages wrap instead of
        // pushing the button out.
        Text(
            text,
            color = c.down,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp),
        )
        // The close button appears only when a handler is passed.
        if (onClose != null) {
            IconButton(onClick = onClose) {
                Icon(InvestIcons.close, contentDescription = tr("Закрыть"), tint = c.down)
            }
        }
    }
}

/**
 * Денежная сумма, которая при скрытии рисуется размытой: прозрачный текст + тень.
 * Размываем только сумму, а валюта идёт обычным текстом.
 *
 * Shadow идёт через [SpanStyle]: она применима к участку текста — блюрится сумма, а
 * валюта рядом остаётся чёткой.
 */
@Composable
fun blurredMoney(
    text: String,
    hidden: Boolean,
    color: Color = Color.Unspecified,
    blur: Float = 18f,
): AnnotatedString {
    // Shown amounts come back as plain text with no spans.
    if (!hidden) return AnnotatedString(text)
    // An unspecified colour would give the shadow no usable colour, so the current content colour
    // is used instead.
    val shadowColor = if (color == Color.Unspecified) LocalContentColor.current else color
    return buildAnnotatedString {
        // cursor is the index just after the last consumed span; spans must be ascending and
        // non-overlapping, or substring throws.
        var cursor = 0
        moneySpans(text).forEach { (range, currency) ->
            append(text.substring(cursor, range.first))
            withStyle(
                SpanStyle(
                    color = Color.Transparent,
                    shadow = Shadow(color = shadowColor, offset = Offset.Zero, blurRadius = blur)
                )
            ) {
                // The real amount is never drawn while hidden: every amount becomes the same
                // placeholder, so its width does not reveal the value.
                append(BLUR_PLACEHOLDER)
            }
            // The currency goes outside the styled span, so it stays sharp; whatever the range
            // covered is dropped.
            append(" $currency")
            cursor = range.last + 1
        }
        // Copies the tail after the last span; with no spans the whole text is copied, unblurred.
        append(text.substring(cursor))
    }
}

/** Число-денежная сумма c тоном и опц. размытием. */
@Composable
fun AmountText(
    text: String,
    hidden: Boolean,
    modifier: Modifier = Modifier,
    tone: Tone? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // A null tone leaves the colour unspecified, so Text uses the style's colour.
    val color = if (tone != null) toneColor(tone) else Color.Unspecified
    val density = LocalDensity.current
    // An unspecified font size yields null, which sends the radius to its floor below.
    val fontPx = if (style.fontSize == TextUnit.Unspecified) null else density.run { style.fontSize.toPx() }
    // Radius is 0.6 of the font size in pixels, never under 18. Example: 16sp at density 2 is 32
    // px, giving 19.2; 12sp there is 24 px, giving 14.4, raised to 18.
    val blurRadius = (fontPx?.times(0.6f) ?: 18.0f).coerceAtLeast(18.0f)

    // The shadow takes the tone colour, else the style colour; if both are unspecified,
    // blurredMoney falls back to the content colour.
    Text(
        blurredMoney(text, hidden, color.takeIf { it != Color.Unspecified } ?: style.color, blurRadius),
        modifier = modifier,
        color = color,
        style = style
    )
}

/** Дельта с иконкой тренда: ▲/▼ → gain/loss, рендерим число без префикса. */
@Composable
fun DeltaText(text: String, hidden: Boolean, tone: Tone, style: TextStyle = LocalTextStyle.current) {
    // Only an arrow followed by a space counts, and both characters are removed: "▲ 1 200 ₽" gives
    // the gain icon and "1 200 ₽".
    val (icon, raw) = when {
        text.startsWith("▲ ") -> InvestIcons.gain to text.substring(2)
        text.startsWith("▼ ") -> InvestIcons.loss to text.substring(2)
        else -> null to text
    }
    // Without a recognised arrow the text is drawn whole, with no icon.
    if (icon == null) {
        AmountText(text, hidden, tone = tone, style = style)
        return
    }
    val density = LocalDensity.current
    // The icon matches the text's font size converted to dp, or 16dp when the style sets none.
    val iconSize: Dp =
        if (style.fontSize == TextUnit.Unspecified) 16.dp else with(density) { style.fontSize.toDp() }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon stays visible while the amount is hidden, tinted in the same tone colour.
        Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = toneColor(tone))
        AmountText(raw, hidden, tone = tone, style = style)
    }
}

@Composable
@ReadOnlyComposable
fun toneColor(tone: Tone): Color = when (tone) {
    Tone.UP -> InvestTheme.colors.up
    Tone.DOWN -> InvestTheme.colors.down
    Tone.WARN -> InvestTheme.colors.warn
    Tone.MUTED -> InvestTheme.colors.muted
}

/** Цветная точка-селектор источника/валюты. */
@Composable
fun ColorDot(color: Color, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    // The background is drawn in a circle, so the size should stay square for a round dot.
    Box(
        modifier
            .size(size)
            .background(color, CircleShape)
    )
}

/** Декоративная полоска-акцент с мягким свечением. */
@Composable
fun KindStripe(
    color: Color,
    modifier: Modifier = Modifier,
    width: Dp = 32.dp
) {
    // Height is fixed at 5dp; only the length varies.
    Box(
        modifier
            .size(width, 5.dp)
            .softGlow(color)
            .background(color, RoundedCornerShape(2.dp)),
    )
}

/** Круглый аватар-инициалы. */
@Composable
fun Avatar(name: String, size: Dp = 32.dp) {
    val c = InvestTheme.colors
    Box(
        Modifier
            .size(size)
            .background(c.accentSoft, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // initials trims, takes one character and upper-cases it: " anna" gives "A", and a blank
        // name gives "?".
        Text(
            initials(name),
            color = c.accent,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Первая буква имени в верхнем регистре или «?» для пустого имени. */
fun initials(name: String): String = name.trim().take(1).uppercase().ifEmpty { "?" }

/**
 * Сегмент-контрол: M3 Single-Choice Segmented Button. Дочерние получают shape по
 * позиции (first/last), общую высоту задаёт row. В компактном режиме — фиксированная
 * высота, без иконки выбора и в одну строку.
 */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // IntrinsicSize.Min lets every fillMaxHeight button match the tallest one, so wrapped labels
    // keep all segments level; compact mode fixes the height at 34dp.
    SingleChoiceSegmentedButtonRow(
        modifier = if (compact) modifier.height(COMPACT_HEIGHT) else modifier.height(IntrinsicSize.Min),
    ) {
        // index and size choose the first, middle or last item shape; selection uses ==, so equal
        // options all show as selected.
        options.forEachIndexed { index, option ->
            val isSelected = option == selected
            SegmentedButton(
                selected = isSelected,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                modifier = Modifier.fillMaxHeight(),
                contentPadding = if (compact) {
                    // Compact mode uses narrow vertical padding so one line of text fits the fixed
                    // 34dp height.
                    PaddingValues(horizontal = 14.dp, vertical = 2.dp)
                } else {
                    // Non-compact mode keeps the library's default padding and check icon.
                    SegmentedButtonDefaults.ContentPadding
                },
                icon = if (compact) {
                    {}
                } else {
                    { SegmentedButtonDefaults.Icon(active = isSelected) }
                },
                label = {
                    Text(
                        label(option),
                        textAlign = TextAlign.Center,
                        softWrap = !compact,
                        maxLines = if (compact) 1 else Int.MAX_VALUE,
                        style = if (compact) MaterialTheme.typography.labelLarge else LocalTextStyle.current,
                    )
                }
            )
        }
    }
}
