/*
 * Shows an indeterminate circular progress indicator on the theme's background color, taking no
 * parameters and holding no state.
 */
package com.privinia.ivest_control.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.privinia.ivest_control.ui.theme.InvestTheme

@Composable
fun StartingScreen() {
    // fillMaxSize lets Alignment.Center place the spinner in the middle of all available space.
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier
                .fillMaxSize()
                .background(InvestTheme.colors.bg),
    ) {
        CircularProgressIndicator()
    }
}
