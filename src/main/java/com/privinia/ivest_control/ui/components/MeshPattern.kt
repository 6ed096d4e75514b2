package com.privinia.ivest_control.ui.components

/**
 * Один фрагмент меша — треугольник с вершинами [a1], [a2], [a3]
 * и параметрами [fall], [kind] и [freq].
 */
internal data class MeshPattern(
    val a1: Pair<Float, Float>,
    val a2: Pair<Float, Float>,
    val a3: Pair<Float, Float>,
    val fall: Float,
    val kind: Int = 0,
    val freq: Float = 0f,
)
