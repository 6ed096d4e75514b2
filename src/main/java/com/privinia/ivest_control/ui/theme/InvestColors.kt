package com.privinia.ivest_control.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One palette per theme. isDark lets callers branch on the theme without comparing colors. Every
 * new field needs a value in both palettes.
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
