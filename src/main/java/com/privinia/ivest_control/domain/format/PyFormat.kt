package com.privinia.ivest_control.domain.format

import com.privinia.ivest_control.domain.i18n.I18n
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Equivalent of Python format: `f"{x:.{decimals}f}"` (rounding half-to-even)
 * and, with [grouping] = true — `,` (thousands separator, the US default of
 * Python; Russian spaces, if needed, are substituted at the spots below).
 * Applied to the absolute magnitude, with an explicit `-` prefix for negatives
 * — just like Python, for which `f"{-0.04:.1f}"` = `-0.0`, not `0.0`.
 */
internal fun pyFixed(x: Double, decimals: Int, grouping: Boolean = false): String {
    if (x.isNaN()) return "nan"
    val negative = x < 0 || (x == 0.0 && 1.0 / x < 0) // signbit(-0.0)
    if (x.isInfinite()) return (if (negative) "-" else "") + "inf"
    val plain = BigDecimal(Math.abs(x)).setScale(decimals, RoundingMode.HALF_EVEN).toPlainString()
    val dot = plain.indexOf('.')
    val intPart = if (dot < 0) plain else plain.substring(0, dot)
    val frac = if (dot < 0) "" else plain.substring(dot)
    return (if (negative) "-" else "") +
        (if (grouping) intPart.groupThousands(",") else intPart) + frac
}

/** Splits the integer part into groups of three, separator [sep] between them. */
private fun String.groupThousands(sep: String): String {
    val sb = StringBuilder()
    for ((i, ch) in withIndex()) {
        if (i > 0 && (length - i) % 3 == 0) sb.append(sep)
        sb.append(ch)
    }
    return sb.toString()
}

/**
 * Russian formatting: `.` in decimals → `,`, digit groups separated by spaces.
 * EN — decimal point and thousands `,` remain (en-US).
 */
internal fun pyFixedRu(x: Double, decimals: Int): String {
    if (I18n.isEn) return pyFixed(x, decimals, grouping = true)
    return pyFixed(x, decimals = decimals, grouping = true).replace(",", " ").replace(".", ",")
}

/** Replace `.` with `,` — as in `"{x:.1f}".replace('.', ',')` → in EN leaves `.`. */
internal fun decimalComma(s: String): String =
    if (I18n.isEn) s else s.replace(".", ",")
