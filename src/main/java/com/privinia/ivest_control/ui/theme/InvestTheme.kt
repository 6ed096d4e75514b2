package com.privinia.ivest_control.ui.theme

import androidx.compose.runtime.Composable

object InvestTheme {
    val colors: InvestColors
        /**
         * Returns the nearest provided palette, or the light one outside any provider.
         */
        @Composable get() = LocalInvestColors.current
}
