package com.privinia.ivest_control.ui.theme

import androidx.compose.ui.graphics.Color
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.portfolio.PortfolioColor

/** Цвет метки портфеля для отрисовки. */
fun PortfolioColor.getColor(): Color = Color(argb)

/**
 * Цвет каждого портфеля по имени: выбранный пользователем ([choices]: id → ключ палитры), иначе
 * цвет по порядковому номеру в списке (см. [PortfolioColor.resolve]).
 */
fun portfolioColors(portfolios: List<PortfolioInfo>, choices: Map<Long, String>): Map<String, Color> =
    portfolios.withIndex().associate { (index, p) ->
        p.name to PortfolioColor.resolve(choices[p.id], index).getColor()
    }
