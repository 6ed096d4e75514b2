package com.privinia.ivest_control.domain.format

/** Tone classes for displayed text. */
enum class Tone { UP, DOWN, WARN, MUTED; }
