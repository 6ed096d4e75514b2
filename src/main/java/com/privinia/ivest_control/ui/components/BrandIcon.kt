/*
 * Draws a round icon for a Brand, showing the remote logo for its ticker when one can be loaded
 * and falling back to coloured letters otherwise. The logo is requested only when both an image
 * loader from LocalLogoLoader and the Logos.isAllowed check are present. The letters also stand in
 * while the image loads or if it fails.
 */
package com.privinia.ivest_control.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.SubcomposeAsyncImage
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.repo.Logos
import com.privinia.ivest_control.domain.catalog.Brand
import com.privinia.ivest_control.ui.portfolio.LocalLogoLoader

/**
 * Круглая иконка бумаги: лого по тикеру, если оно есть и разрешено, иначе брендовые буквы.
 */
@Composable
fun BrandIcon(
    brand: Brand,
    size: Dp = 36.dp,
    logos: Map<String, LogoDto> = emptyMap(),
) {
    // This is null when the brand has no ticker or the map has no entry for it, so the empty
    // default map leads to letters.
    val url = brand.ticker?.let { logos[it]?.url }
    val loader: ImageLoader? = LocalLogoLoader.current
    if (loader != null && Logos.isAllowed(url)) {
        SubcomposeAsyncImage(
            model = url,
            imageLoader = loader,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            loading = { Letters(brand, size) },
            error = { Letters(brand, size) },
            contentScale = ContentScale.Crop,
        )
    } else {
        Letters(brand, size)
    }
}

@Composable
private fun Letters(brand: Brand, size: Dp) {
    val bg = Color(brand.color)
    // Backgrounds brighter than 0.6 luminance get dark text, and darker ones get white. For
    // example, white (1.0) gets dark text, while pure red (about 0.21) gets white.
    val fg = if (bg.luminance() > 0.6f) Color(0xFF1C2430) else Color.White
    Box(
        modifier = Modifier
            .size(size)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Labels longer than three characters drop to 9sp so they fit the circle on one line. For
        // example, four letters use 9sp and three use 11sp.
        Text(
            text = brand.short,
            style = MaterialTheme.typography.labelSmall,
            color = fg,
            fontWeight = FontWeight.Bold,
            fontSize = if (brand.short.length > 3) 9.sp else 11.sp,
            maxLines = 1,
        )
    }
}
