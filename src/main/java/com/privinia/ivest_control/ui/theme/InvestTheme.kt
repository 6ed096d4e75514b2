package com.privinia.ivest_control.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

object InvestTheme {
    val colors: InvestColors
        /**
         * Returns the nearest provided palette, or the light one outside any provider.
         */
        @Composable @ReadOnlyComposable get() = LocalInvestColors.current
}

/**
 * Тема приложения: палитра [InvestColors] для экранов и её же цвета в MaterialTheme, чтобы
 * кнопки, поля и диалоги Material3 совпадали с палитрой.
 */
@Composable
fun InvestTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) DarkInvestColors else LightInvestColors
    // Material3 components take their colors from the scheme, so its roles are filled from the
    // same palette.
    val scheme = (if (darkTheme) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.accent,
        onPrimary = Color.White,
        primaryContainer = colors.accentSoft,
        onPrimaryContainer = colors.text,
        secondaryContainer = colors.accentSoft,
        onSecondaryContainer = colors.text,
        background = colors.bg,
        onBackground = colors.text,
        surface = colors.panel,
        onSurface = colors.text,
        surfaceVariant = colors.panel2,
        onSurfaceVariant = colors.muted,
        surfaceContainer = colors.panel,
        surfaceContainerHigh = colors.panel2,
        // muted, not border: an unchecked switch draws its thumb and border in outline.
        outline = colors.muted,
        outlineVariant = colors.border,
        error = colors.down,
    )
    CompositionLocalProvider(LocalInvestColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
