package com.privinia.ivest_control.domain.format

/** Month change line: text, its tone and a tooltip. */
data class MonthChangeText(
    val text: String,
    val tone: Tone,
    val tip: String,
)
