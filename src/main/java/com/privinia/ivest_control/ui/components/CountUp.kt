package com.privinia.ivest_control.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

private const val COUNT_UP_MS = 900

/**
 * Возвращает значение, бегущее от 0 к [target] — но только один раз на [key]
 * за запуск приложения; при возврате на экран показывает сразу как есть.
 */
@Composable
fun rememberCountUp(target: Double?, key: String): Double? {
    val firstTime = remember(key) { key !in CountUpOnce.done }
    val progress = remember(key) { Animatable(if (firstTime) 0f else 1f) }
    // This also reruns when target turns non-null, so data that arrives late still animates. done
    // is checked again in case another caller with this key already animated (or this one was
    // cut short); then the value is shown as it is.
    LaunchedEffect(key, target != null) {
        if (target == null) return@LaunchedEffect
        if (!firstTime || key in CountUpOnce.done) return@LaunchedEffect progress.snapTo(1f)
        CountUpOnce.done.add(key)
        progress.snapTo(0f)
        progress.animateTo(1f, tween(COUNT_UP_MS, easing = FastOutSlowInEasing))
    }
    val t = target ?: return null
    // For example, target 1000 at progress 0.5 shows 500. At 1 the exact target is returned.
    return if (progress.value >= 1f) t else t * progress.value
}
