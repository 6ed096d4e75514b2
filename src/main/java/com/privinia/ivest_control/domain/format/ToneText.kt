package com.privinia.ivest_control.domain.format

/** Text with a tone class. */
data class ToneText(
    val text: String,
    val tone: Tone,
)
