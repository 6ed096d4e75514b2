package com.privinia.ivest_control.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Holds the graphics layer a backdrop is recorded into, together with its
 * [blurred] and [soft] copies.
 */
@Stable
class Backdrop internal constructor(
    internal val layer: GraphicsLayer,
    internal val blurred: GraphicsLayer,
    internal val soft: GraphicsLayer
) {
    /** Origin of the recorded source content, as snapshot state. */
    internal var sourceOrigin by mutableStateOf(Offset.Zero)
    /** Snapshot-backed counter that readers can observe for layer changes. */
    internal var version by mutableIntStateOf(0)
}
