/*
 * Draws an animated logo: a dark rounded square with a green and a red candlestick that stretch
 * and shrink in a loop. An infinite transition produces a time value that the draw lambda reads
 * and converts to an angle. Each candle gets its own sine offset. drawCandle then maps the
 * candle's coordinates from a 108-unit design grid onto the canvas.
 */
package com.privinia.ivest_control.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.PI
import kotlin.math.sin

// Brand palette
private val LogoBg = Color(0xFF1C202B)
private val CandleUp = Color(0xFF2BC896)
private val CandleDown = Color(0xFFF04B55)

// Scale factor for the candle geometry, applied around the canvas midpoint (54 of 108).
private const val SCALE = 1.35f

@Composable
fun AnimatedLogo(size: Dp = 88.dp, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "logo")
    // Time runs linearly from 0 to 1 every 6000 ms and restarts, so time * 2π covers exactly one
    // sine period and the motion has no jump at the restart.
    val time by transition.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "logo-time"
    )

    // u turns design units into pixels. For example, a 176 px wide canvas gives u ≈ 1.63. The red
    // candle's phase is shifted by 2.1 radians so the two candles do not peak together.
    val drawLogo: DrawScope.() -> Unit = {
        val u = this.size.width / 108f
        // Background rounded square
        drawRoundRect(
            color = LogoBg,
            topLeft = Offset.Zero,
            size = this.size,
            cornerRadius = CornerRadius(24f * u)
        )
        val t = time * 2 * PI

        // Up-trend candle (green) with breathing motion
        drawCandle(
            u = u, cx = 42f,
            wickTop = 27f, wickBottom = 83f,
            bodyTop = 36f, bodyBottom = 74f,
            color = CandleUp,
            dy = sin(t).toFloat()
        )

        // Down-trend candle (red) with offset phase
        drawCandle(
            u = u, cx = 66f,
            wickTop = 39f, wickBottom = 77f,
            bodyTop = 47f, bodyBottom = 69f,
            color = CandleDown,
            dy = sin(t + 2.1).toFloat()
        )
    }
    // The canvas is always square at the given size, so using width alone for u also fits the
    // height.
    Canvas(modifier = modifier.size(size), onDraw = drawLogo)
}

private fun DrawScope.drawCandle(
    u: Float,
    cx: Float,
    wickTop: Float,
    wickBottom: Float,
    bodyTop: Float,
    bodyBottom: Float,
    color: Color,
    dy: Float
) {
    // amp scales dy from -1..1 to at most 4 design units. Each edge moves by its own fraction, so
    // with dy = 1 the green body goes from 36..74 to 33.6..75.6, and with negative dy the candle
    // compresses.
    val amp = 4f
    val bt = (bodyTop - amp * dy * 0.6f)
    val bb = (bodyBottom + amp * dy * 0.4f)
    val wt = (wickTop - amp * dy)
    val wb = (wickBottom + amp * dy * 0.7f)

    // v scales a design coordinate around the midpoint 54 before converting to pixels, and it is
    // applied on both axes. For example, v(36) = (54 − 18 × 1.35) × u = 29.7u. Widths and corner
    // radii are pre-multiplied by SCALE (3.375 = 2.5 × 1.35), so the wick stays centred on v(cx).
    fun v(y: Float) = (54f + (y - 54f) * SCALE) * u
    // Wick
    drawRoundRect(
        color = color,
        topLeft = Offset(v(cx - 1.25f), v(wt)),
        size = Size(3.375f * u, v(wb) - v(wt)),
        cornerRadius = CornerRadius(1.6875f * u)
    )
    // Body
    drawRoundRect(
        color = color,
        topLeft = Offset(v(cx - 9f), v(bt)),
        size = Size(18f * SCALE * u, v(bb) - v(bt)),
        cornerRadius = CornerRadius(4.05f * u)
    )
}
