package com.privinia.ivest_control.ui.calendar

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.softGlow
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * Чип-переключатель с цветной точкой: включённый — точка светится и рамка в цвет,
 * выключенный — приглушён.
 */
@Composable
fun GlowChip(on: Boolean, color: Color, text: String, onClick: () -> Unit) {
    val c = InvestTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .heightIn(min = 32.dp)
            .clip(shape)
            .border(1.dp, if (on) color.copy(alpha = 0.7f) else c.border, shape)
            .clickable(role = Role.Switch, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ColorDot(
            if (on) color else color.copy(alpha = 0.35f),
            if (on) Modifier.softGlow(color, radius = 6.dp, corner = 5.dp) else Modifier,
        )
        Text(
            text,
            color = if (on) c.text else c.muted,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
