package com.privinia.ivest_control.domain.format

/**
 * Python `str.strip()`/`str.split()` semantics: the code points Python treats as
 * whitespace (Java's Character.isWhitespace does not cover NBSP etc.).
 */
val PY_SPACES: Set<Int> = buildSet {
    addAll(listOf(0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x1C, 0x1D, 0x1E, 0x1F, 0x20, 0x85, 0xA0, 0x1680))
    addAll(0x2000..0x200A)
    addAll(listOf(0x2028, 0x2029, 0x202F, 0x205F, 0x3000))
}

/** Character class built from the sorted [PY_SPACES]. */
val PY_SPACE_CLASS: String = PY_SPACES.sorted().joinToString("", "[", "]") { String.format("\\x{%X}", it) }

private val PY_LINE_BREAK = Regex("\r\n|[\n\r\u000B\u000C\u001C\u001D\u001E\u0085\u2028\u2029]")

internal fun isPySpace(codePoint: Int): Boolean = codePoint in PY_SPACES

/** `str.strip()` с дефолтным набором пробельных символов и NBSP. */
internal fun pyStrip(s: String): String {
    var start = 0
    var end = s.length
    while (start < end && isPySpace(s[start].code)) start++
    while (end > start && isPySpace(s[end - 1].code)) end--
    return s.substring(start, end)
}

/** `" ".join(s.split())`: collapses whitespace runs and trims the edges. */
internal fun pyCollapseSpaces(s: String): String {
    val parts = mutableListOf<String>()
    val cur = StringBuilder()
    s.codePoints().forEach { cp ->
        if (isPySpace(cp)) {
            if (cur.isNotEmpty()) {
                parts.add(cur.toString())
                cur.setLength(0)
            }
        } else {
            cur.appendCodePoint(cp)
        }
    }
    if (cur.isNotEmpty()) parts.add(cur.toString())
    return parts.joinToString(" ")
}

/**
 * Splits [s] by [PY_LINE_BREAK] and does not return an empty trailing
 * element; empty input gives an empty list.
 */
internal fun pySplitLines(s: String): List<String> {
    if (s.isEmpty()) return emptyList()
    val parts = s.split(PY_LINE_BREAK)
    return if (parts.last().isEmpty()) parts.dropLast(1) else parts
}

/** Number of characters (code points) in the line, like Python `len(s)`. */
internal fun pyLen(s: String): Int = s.codePointCount(0, s.length)
