/*
 * Holds a palette of named color roles, one fixed dark and one fixed light instance, and a
 * composition local that carries the current palette down the UI tree. InvestTheme picks one
 * instance by its darkTheme flag and provides it, so composables read colors from the local
 * instead of naming an instance.
 */
package com.privinia.ivest_control.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Equality and copy come from the data class, so a palette differs from another only by its
 * values; isDark travels with the colors so readers can branch without knowing which instance they
 * hold.
 */
data class InvestColors(
    val bg: Color,
    val panel: Color,
    val panel2: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentPressed: Color,
    val up: Color,
    val down: Color,
    val warn: Color,
    val btn: Color,
    val btnPressed: Color,
    val accentSoft: Color,
    val nav: Color,
    val skeletonBase: Color,
    val skeletonShine: Color,
    val payDayBg: Color,
    val payDayBorder: Color,
    val dayCellBg: Color,
    val dayCellBorder: Color,
    val errBg: Color,
    val grid: Color,
    val isDark: Boolean,
)

val DarkInvestColors = InvestColors(
    bg = Color(0xFF131722),
    panel = Color(0xFF1E222D),
    panel2 = Color(0xFF2A2E39),
    border = Color(0xFF2A2E39),
    text = Color(0xFFD1D4DC),
    muted = Color(0xFF9598A3),
    accent = Color(0xFF2962FF),
    accentPressed = Color(0xFF1E53E5),
    up = Color(0xFF22AB94),
    down = Color(0xFFF23645),
    warn = Color(0xFFFF9800),
    btn = Color(0xFF2A2E39),
    btnPressed = Color(0xFF363A45),
    accentSoft = Color(0xFF1C2A4D),
    nav = Color(0xFF242936),
    skeletonBase = Color(0xFF2A2E39),
    skeletonShine = Color(0xFF3B404C),
    payDayBg = Color(0xFF2E3A55),
    payDayBorder = Color(0xFF4A5D86),
    dayCellBg = Color(0xFF232733),
    dayCellBorder = Color(0xFF363B48),
    errBg = Color(0xFF2D1A21),
    grid = Color(0xFF2F3441),
    isDark = true,
)

/**
 * The accent, accentPressed and down colors match the dark palette; up, warn and the surface roles
 * differ.
 */
val LightInvestColors = InvestColors(
    bg = Color(0xFFF0F3FA),
    panel = Color(0xFFFFFFFF),
    panel2 = Color(0xFFE9EDF5),
    border = Color(0xFFE0E3EB),
    text = Color(0xFF131722),
    muted = Color(0xFF555966),
    accent = Color(0xFF2962FF),
    accentPressed = Color(0xFF1E53E5),
    up = Color(0xFF089981),
    down = Color(0xFFF23645),
    warn = Color(0xFFE65100),
    btn = Color(0xFFF0F3FA),
    btnPressed = Color(0xFFE0E3EB),
    accentSoft = Color(0xFFE3ECFF),
    nav = Color(0xFFFFFFFF),
    skeletonBase = Color(0xFFE6E9F0),
    skeletonShine = Color(0xFFF6F8FB),
    payDayBg = Color(0xFFDFE8FF),
    payDayBorder = Color(0xFF9FB8EF),
    dayCellBg = Color(0xFFF7F8FB),
    dayCellBorder = Color(0xFFD5D9E3),
    errBg = Color(0xFFFDECEE),
    grid = Color(0xFFE3E6EE),
    isDark = false,
)

/**
 * Static, so providing a different palette recomposes the whole provided subtree rather than only
 * readers; without any provider, reads fall back to the light palette instead of failing.
 */
val LocalInvestColors = staticCompositionLocalOf { LightInvestColors }
