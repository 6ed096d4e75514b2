package com.privinia.ivest_control.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.privinia.ivest_control.ui.components.ColorDot

/**
 * Every item closes the menu before calling onSelect, so the dropdown is dismissed whatever key is
 * chosen.
 */
@Composable
private fun ColumnScope.TopBarMenuItems(
    uiState: MainUiState,
    onSelect: (String) -> Unit,
    menuOpen: MutableState<Boolean>,
    colorByName: Map<String, Color?>,
) {
    DropdownMenuItem(
        text = { Text("Все портфели") },
        onClick = {
            menuOpen.value = false
            onSelect("all")
        },
    )

    HorizontalDivider()

    // The selection key uses the portfolio id, but the color is looked up by name; a missing or
    // null color shows gray.
    uiState.view.portfolios.forEach { p ->
        DropdownMenuItem(
            text = { Text(p.name) },
            onClick = {
                menuOpen.value = false
                onSelect(ScreenKey.portfolio(p.id))
            },
            leadingIcon = { ColorDot(color = colorByName[p.name] ?: Color.Gray) },
        )
    }

    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("Редактировать портфели") },
        onClick = {
            menuOpen.value = false
            onSelect("portfolios")
        },
    )
}
