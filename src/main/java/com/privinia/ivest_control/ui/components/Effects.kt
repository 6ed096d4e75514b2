package com.privinia.ivest_control.ui.components

import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.ui.theme.InvestTheme
import kotlin.random.Random

/**
 * Визуальные эффекты: градиент-меш, размытие фона, стекло и мягкое свечение.
 */

/** Раскладка меш-градиента: позиции трёх пятен (доли ширины/высоты), спад и узор. */
data class MeshPattern(
    val a1: Pair<Float, Float>,
    val a2: Pair<Float, Float>,
    val a3: Pair<Float, Float>,
    /** Насколько резко пятно гаснет к краям. */
    val fall: Float,
    /** Узор поверх пятен: 0 нет, 1 диагональные волны, 2 северное сияние, 3 горизонтальные полосы,
     *  4 вертикальные полосы, 5 мягкая клетка, 6 лучи, 7 мрамор, 8 светлая полоса, 9 свет по краям. */
    val kind: Int = 0,
    /** Частота этого узора. */
    val freq: Float = 6f,
)

/** Набор раскладок меш-градиента. */
val MESH_PATTERNS = listOf(
    MeshPattern(0.2f to 0.3f, 0.8f to 0.2f, 0.55f to 0.95f, 3.2f),
    MeshPattern(0.05f to 0.05f, 0.95f to 0.10f, 0.50f to 1.00f, 4.5f),
    MeshPattern(0.3f to 0.5f, 0.7f to 0.4f, 0.5f to 0.9f, 2.6f, kind = 1, freq = 7f),   // диагональные волны
    MeshPattern(0.25f to 0.3f, 0.75f to 0.4f, 0.5f to 0.9f, 2.4f, kind = 2, freq = 6f), // северное сияние
    MeshPattern(0.2f to 0.2f, 0.8f to 0.6f, 0.4f to 0.9f, 2.4f, kind = 3, freq = 10f),  // горизонтальные полосы
    MeshPattern(0.15f to 0.5f, 0.6f to 0.2f, 0.9f to 0.8f, 2.4f, kind = 4, freq = 9f),  // вертикальные полосы
    MeshPattern(0.3f to 0.3f, 0.75f to 0.7f, 0.5f to 0.1f, 2.2f, kind = 5, freq = 8f),  // мягкая клетка
    MeshPattern(0.1f to 0.8f, 0.6f to 0.5f, 0.95f to 0.15f, 2.6f, kind = 6, freq = 5f), // лучи
    MeshPattern(0.5f to 0.5f, 0.5f to 0.5f, 0.5f to 0.5f, 1.6f),                        // спокойствие
    MeshPattern(0.2f to 0.6f, 0.8f to 0.3f, 0.5f to 0.8f, 2.4f, kind = 7, freq = 5f),   // мрамор
    MeshPattern(0.3f to 0.2f, 0.7f to 0.8f, 0.9f to 0.3f, 2.6f, kind = 8, freq = 3f),   // светлая полоса по диагонали
    MeshPattern(0.05f to 0.5f, 0.95f to 0.5f, 0.5f to 1.0f, 3.0f, kind = 9, freq = 1.2f), // свет по краям
)

/** Одна раскладка на сессию. */
private val MESH_PATTERN = MESH_PATTERNS.random()

/** Случайная фаза узора, выбранная один раз. */
private val MESH_TIME = Random.nextFloat() * 62.831852f

/**
 * Многоцветный фон **карточки**: три цветных пятна на подложке (`panel`).
 * На API 33+ — `RuntimeShader` (AGSL). Тон (UP/DOWN) подмешивает цвета
 * прибыли/убытка в зафиксированный рисунок.
 *
 * На API &lt; 33 (рантайм-шейдеры недоступны) — мягкий статичный градиент
 * нужной палитры, без рисунка.
 */
@Composable
fun Modifier.livingGradient(tone: Tone? = null): Modifier {
    val colors = InvestTheme.colors
    val base = colors.panel
    // A null or unknown tone gets the neutral accent palette.
    val (c1, c2, c3) = when (tone) {
        Tone.UP -> Triple(colors.up, Color(0xFF2EC4B6), Color(0xFF7BD389))
        Tone.DOWN -> Triple(colors.down, Color(0xFFFF8A65), Color(0xFFE05297))
        else -> Triple(colors.accent, colors.up, Color(0xFF8E7CF0))
    }
    // A top-level val is initialised once per process, so every card uses the same layout and
    // phase.
    val pattern = MESH_PATTERN
    // The mix amount is clamped to 0..1 before this factor is applied, so the mesh never covers
    // more than 42 % of the panel in dark theme or 30 % in light.
    val strength = if (colors.isDark) 0.42f else 0.30f
    if (Build.VERSION.SDK_INT < 33) {
        // AGSL-меш — это RuntimeShader, появился только в API 33;
        // ниже рисуем мягкий линейный градиент того же тона.
        val bg = Brush.linearGradient(listOf(base, c1.copy(alpha = 0.10f), c2.copy(alpha = 0.08f), base))
        // The fallback starts and ends on base and never uses c3 or the pattern.
        return drawBehind { drawRect(bg) }
    }
    // Created once per composition with no keys, but every uniform is set again on each draw, so
    // tone and theme changes still reach the shader without recompiling it.
    val shader = remember { meshShader() }
    return drawBehind {
        shader.setFloatUniform("size", size.width, size.height)
        // MESH_TIME never changes and nothing requests redraws, so the pattern is a fixed frame.
        // The phase only picks which frame every card shares.
        shader.setFloatUniform("time", MESH_TIME)
        shader.setFloatUniform("strength", strength)
        shader.setColorUniform("base", base.toArgb())
        shader.setColorUniform("c1", c1.toArgb())
        shader.setColorUniform("c2", c2.toArgb())
        shader.setColorUniform("c3", c3.toArgb())
        shader.setFloatUniform("a1", pattern.a1.first, pattern.a1.second)
        shader.setFloatUniform("a2", pattern.a2.first, pattern.a2.second)
        shader.setFloatUniform("a3", pattern.a3.first, pattern.a3.second)
        shader.setFloatUniform("fall", pattern.fall)
        // Passed as a float. The shader tests ranges of ±0.5 around each integer, so whole values
        // hit exactly one branch. Values above 8.5 all fall into the edge-light branch, and 0 or
        // below draws no pattern.
        shader.setFloatUniform("kind", pattern.kind.toFloat())
        shader.setFloatUniform("freq", pattern.freq)
        drawRect(ShaderBrush(shader))
    }
}

/**
 * The uniform names here must match the strings passed to setFloatUniform and setColorUniform;
 * RuntimeShader rejects a name it cannot find.
 */
private const val MESH_AGSL = """
uniform float2 size;
uniform float time;
uniform float strength;
layout(color) uniform half4 base;
layout(color) uniform half4 c1;
layout(color) uniform half4 c2;
layout(color) uniform half4 c3;
uniform float2 a1;                                 // где стоят три пятна (доли ширины и высоты)
uniform float2 a2;
uniform float2 a3;
uniform float fall;                                // насколько резко пятно гаснет к краям
uniform float kind;                                // узор поверх пятен: 0 — нет, 1–9 — волны, сияние, полосы…
uniform float freq;                                // частота узора

half4 main(float2 p) {
    float2 uv = p / size;
    uv.x *= size.x / size.y;                       // пятна круглые на широкой карточке
    float ar = size.x / size.y;
    float t = time;
    float2 p1 = float2(ar * (a1.x + 0.12 * sin(t * 0.9)), a1.y + 0.25 * cos(t * 0.7));
    float2 p2 = float2(ar * (a2.x + 0.10 * cos(t * 0.6)), a2.y + 0.20 * sin(t * 0.8 + 1.3));
    float2 p3 = float2(ar * (a3.x + 0.18 * sin(t * 0.5 + 2.1)), a3.y + 0.15 * cos(t * 0.9 + 0.4));
    float w1 = exp(-fall * dot(uv - p1, uv - p1));
    float w2 = exp(-fall * dot(uv - p2, uv - p2));
    float w3 = exp(-fall * dot(uv - p3, uv - p3));
    half3 mesh = (c1.rgb * w1 + c2.rgb * w2 + c3.rgb * w3) / max(w1 + w2 + w3, 0.001);
    // узоры мягкие: колеблют яркость пятен на ±25 %, а не рисуют резкие линии
    float wave = 1.0;
    if (kind > 0.5 && kind < 1.5) {                // диагональные волны
        wave = 0.75 + 0.25 * sin((uv.x + uv.y) * freq + t * 2.0);
    } else if (kind > 1.5 && kind < 2.5) {         // северное сияние: вертикальные занавеси, изогнутые по высоте
        wave = 0.75 + 0.25 * sin(uv.x * freq + 1.6 * sin(uv.y * 3.0 + t));
    } else if (kind > 2.5 && kind < 3.5) {         // горизонтальные полосы
        wave = 0.75 + 0.25 * sin(uv.y * freq + t * 1.5);
    } else if (kind > 3.5 && kind < 4.5) {         // вертикальные полосы
        wave = 0.75 + 0.25 * sin(uv.x * freq - t * 1.5);
    } else if (kind > 4.5 && kind < 5.5) {         // мягкая клетка
        wave = 0.75 + 0.25 * sin(uv.x * freq + t) * sin(uv.y * freq - t);
    } else if (kind > 5.5 && kind < 6.5) {         // лучи вокруг второго пятна
        float2 d = uv - p2;
        wave = 0.75 + 0.25 * sin(atan(d.y, d.x) * freq + t * 2.0);
    } else if (kind > 6.5 && kind < 7.5) {         // мрамор: прожилки, изогнутые волной
        wave = 0.75 + 0.25 * sin(uv.x * freq + 2.2 * sin(uv.y * freq * 0.6 + t));
    } else if (kind > 7.5 && kind < 8.5) {         // широкая светлая полоса по диагонали
        float band = (uv.x / ar - uv.y + 0.2 * sin(t)) * freq;
        wave = 0.55 + 0.6 * exp(-band * band);
    } else if (kind > 8.5) {                       // свет по краям, середина спокойнее
        float2 c = float2(uv.x / ar, uv.y) - 0.5;
        wave = 0.5 + 0.7 * smoothstep(0.15, 0.75, length(c) * freq);
    }
    float amount = clamp((w1 + w2 + w3) * 0.75 * wave, 0.0, 1.0) * strength;
    return half4(mix(base.rgb, mesh, amount), 1.0);
}
"""

private fun meshShader(): RuntimeShader = RuntimeShader(MESH_AGSL)

// ── Размытие фона ─────────────────────────────────────────────────────────────

/** Размытие фона доступно только с API 31+. */
val backdropBlurSupported: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** Общий фон для стеклянных эффектов: слой с содержимым-источником и два
 *  слоя для его размытых копий.
 *
 * Holds the graphics layer a backdrop is recorded into, together with its
 * [blurred] and [soft] copies.
 */
@Stable
class Backdrop internal constructor(
    /** Сюда идёт содержимое оболочки (см. Modifier.backdropSource). */
    internal val layer: GraphicsLayer,
    internal val blurred: GraphicsLayer,
    /** Слой для [softBottomBlur]. */
    internal val soft: GraphicsLayer,
) {
    /** Позиция источника в координатах корня. */
    internal var sourceOrigin: Offset = Offset.Zero
    /** Растёт при каждой записи источника; пока отрицательно, источник ещё не записан.
     *  A plain field, not snapshot state: the source bumps it while drawing, and a state read
     *  there would invalidate that same draw on every frame. */
    internal var version = -1
}

/** Создать и запомнить Backdrop. */
@Composable
fun rememberBackdrop(): Backdrop {
    val layer = rememberGraphicsLayer()
    val blurred = rememberGraphicsLayer()
    val soft = rememberGraphicsLayer()
    // Keyed on the three layers, so a new Backdrop is made if any of them is replaced.
    return remember(layer, blurred, soft) { Backdrop(layer, blurred, soft) }
}

/** Отдать фон в графический слой. Перерисовывается только при отрисовке
 *  содержимого. */
fun Modifier.backdropSource(b: Backdrop, background: Color): Modifier =
    this
        .onGloballyPositioned { b.sourceOrigin = it.positionInRoot() }
        .drawWithContent {
            // Without blur the content is drawn directly and version stays -1, so the glass
            // effects never use the layer.
            if (!backdropBlurSupported) { drawContent(); return@drawWithContent }
            // The background goes into the layer first, so the blurred copies include it instead
            // of blurring against transparency.
            b.layer.record {
                drawRect(background)
                this@drawWithContent.drawContent()
            }
            // Recording does not put the layer on screen; this draw is what shows the content.
            drawLayer(b.layer)
            // Readers only check for a negative value, which means at least one recording has
            // happened.
            b.version++
        }

// Плотность заливки стекла: в тёмной теме плотнее, в светлой — прозрачнее.
private const val GLASS_TINT_ALPHA = 0.62f
private const val GLASS_TINT_ALPHA_LIGHT = 0.48f

/**
 * Стекло карточки-зоны: размывает фон под собой плюс полупрозрачная
 * заливка-налёт `tint`. На API &lt; 31 — только почти непрозрачная заливка `tint`.
 *
 * Размытый слой сдвигается на разницу позиций источника и зоны в координатах
 * корня, поэтому под карточкой лежит ровно тот участок фона, что под ней.
 */
@Composable
fun Modifier.frostedGlass(backdrop: Backdrop, tint: Color, blurRadius: Float = 60f): Modifier {
    // Written on layout and read during draw, so a change in position triggers a redraw.
    val topLeft = remember { mutableStateOf(Offset.Zero) }
    val supported = backdropBlurSupported
    val tintAlpha = if (InvestTheme.colors.isDark) GLASS_TINT_ALPHA else GLASS_TINT_ALPHA_LIGHT
    return this
        .onGloballyPositioned { topLeft.value = it.positionInRoot() }
        .drawBehind {
            if (supported) {
                // Until the source has been recorded, nothing is drawn, including the tint.
                if (backdrop.version < 0) return@drawBehind
                val layerSize = backdrop.layer.size
                if (layerSize.width > 0 && layerSize.height > 0) {
                    // All frostedGlass zones on the same Backdrop share this layer. Each one
                    // re-records it with its own radius right before drawing it.
                    backdrop.blurred.renderEffect =
                        BlurEffect(blurRadius, blurRadius, TileMode.Clamp)
                    // The whole source is recorded at its full size, and the translate below picks
                    // out the part that lies under this zone.
                    backdrop.blurred.record(layerSize) {
                        drawLayer(backdrop.layer)
                    }
                    // Сдвиг источника относительно собственной позиции: translate
                    // контекста, потому что источник живёт в root-системе, а зона —
                    // в своей.
                    val dx = backdrop.sourceOrigin.x - topLeft.value.x
                    val dy = backdrop.sourceOrigin.y - topLeft.value.y
                    drawContext.transform.translate(dx, dy)
                    // The finally block restores the transform even if drawLayer throws, so the
                    // tint below is not shifted.
                    try {
                        drawLayer(backdrop.blurred)
                    } finally {
                        drawContext.transform.translate(-dx, -dy)
                    }
                }
                // The tint covers the blur at 0.62 in dark theme and 0.48 in light.
                drawRect(tint.copy(alpha = tintAlpha))
            } else {
                // With no blur available, the tint is almost opaque and stands alone.
                drawRect(tint.copy(alpha = 0.96f))
            }
        }
}

/** Мягкое размытие фона под зоной: сверху прозрачно, ниже — сильнее. */
@Composable
fun Modifier.softBottomBlur(backdrop: Backdrop, blurRadius: Float = 18f): Modifier {
    // This runs before the early return, so remember is called on every path.
    val topLeft = remember { mutableStateOf(Offset.Zero) }
    // Below API 31 the modifier adds nothing, not even a tint.
    if (!backdropBlurSupported) return this
    return this
        .onGloballyPositioned { topLeft.value = it.positionInRoot() }
        // OFFSCREEN нужен для DstIn: маска гасит только этот слой, а не контент под ним.
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawBehind {
            if (backdrop.version < 0) return@drawBehind
            val layerSize = backdrop.layer.size
            if (layerSize.width <= 0 || layerSize.height <= 0) return@drawBehind
            // This uses its own layer, so its smaller radius does not overwrite the frostedGlass
            // copy in blurred.
            backdrop.soft.renderEffect = BlurEffect(blurRadius, blurRadius, TileMode.Clamp)
            backdrop.soft.record(layerSize) {
                drawLayer(backdrop.layer)
            }
            val dx = backdrop.sourceOrigin.x - topLeft.value.x
            val dy = backdrop.sourceOrigin.y - topLeft.value.y
            // The same root-to-zone shift as in frostedGlass, restored in finally.
            drawContext.transform.translate(dx, dy)
            try {
                drawLayer(backdrop.soft)
            } finally {
                drawContext.transform.translate(-dx, -dy)
            }
            // Маска: сверху прозрачно, от 45 % высоты и ниже — полное размытие.
            drawRect(
                brush = Brush.verticalGradient(
                    0.0f to Color.Transparent,
                    0.45f to Color.Black,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
}

/** Множитель радиуса свечения. */
private const val GLOW_LEVEL = 0.9f

/**
 * Мягкое свечение контура вокруг элемента.
 * Рисуется через Android Paint.setShadowLayer (нет встроенного soft-glow в Compose).
 */
fun Modifier.softGlow(
    color: Color,
    radius: Dp = 5.dp,
    corner: Dp = 2.dp,
    alpha: Float = 0.63f,
): Modifier = this.drawBehind {
    drawIntoCanvas { canvas ->
        val paint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            // The fill is transparent, so only the shadow layer shows as a glow and the shape
            // itself stays empty.
            this.color = android.graphics.Color.TRANSPARENT
            // Zero offsets spread the glow evenly on all sides. With defaults the radius is 5 dp ×
            // 0.9 = 4.5 dp.
            setShadowLayer(
                radius.toPx() * GLOW_LEVEL,
                0f,
                0f,
                color.copy(alpha = alpha).toArgb(),
            )
        }
        // The corner radius is converted to pixels for both the x and y radii of the rounded rect.
        val r = corner.toPx()
        canvas.nativeCanvas.drawRoundRect(0f, 0f, size.width, size.height, r, r, paint)
    }
}
