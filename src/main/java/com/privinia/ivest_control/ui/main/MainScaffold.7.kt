package com.privinia.ivest_control.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.settings.ShareReportButton
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.portfolioColors

// Верхняя панель: кнопка «назад», заголовок раздела или выбор счёта с меню, отчёт, добавление
// портфеля, скрытие сумм и правка текущего счёта.
@Composable
private fun TopBar(
    s: MainUiState,
    current: String,
    tab: String,
    onChoose: (String) -> Unit,
    onAdd: () -> Unit,
    onEye: () -> Unit,
    onEdit: () -> Unit,
    onBack: (() -> Unit)? = null,
    loadReport: (suspend (String, Long) -> ReportDto)? = null,
    reportMenu: Int = 0,
    onReportMenuHandled: () -> Unit = {}
) {
    val c = InvestTheme.colors
    s.view.labels()
    val colors = portfolioColors(s.view.portfolios, s.colorChoices)
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.nav)
            .statusBarsPadding()
            .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Выбор счёта есть везде, кроме разделов календаря, настроек и аналитики.
        val showSelector = tab != "calendar" && tab != "settings" && tab != "analytics"
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(InvestIcons.Back, contentDescription = null) }
        }
        if (!showSelector) {
            Row(
                Modifier.weight(1f).heightIn(min = 48.dp).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The else branch here is reached only for settings, because showSelector is false
                // just for these three tabs.
                Icon(
                    when (tab) {
                        "calendar" -> InvestIcons.Calendar
                        "analytics" -> InvestIcons.Analytics
                        else -> InvestIcons.Settings
                    },
                    contentDescription = null,
                    tint = c.muted
                )
                Text(
                    tr(
                        when (tab) {
                            "calendar" -> "Календарь"
                            "analytics" -> "Аналитика"
                            else -> "Настройки"
                        }
                    ),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Created outside the selector branch so the open/closed state stays in composition when
        // the tab switches between selector and non-selector sections.
        val menuOpen = remember { mutableStateOf(false) }
        if (showSelector) {
            // Taking the remaining width pushes the action buttons to the right edge.
            Box(Modifier.weight(1f)) {
                // Null when the current key names no single portfolio or its id has no entry in
                // nameById; the bar then shows the accent dot and a combined label.
                val name = ScreenKey.portfolioId(current)?.let { s.view.nameById[it] }
                Row(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clickable { menuOpen.value = true }
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The colour map is keyed by portfolio name, not by id.
                    ColorDot(name?.let { colors[it] } ?: c.accent)
                    Text(
                        name ?: tr(if (current == "portfolios") "Все портфели" else "Все счета"),
                        Modifier.widthIn(max = 200.dp),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon(InvestIcons.DropDown, contentDescription = null)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    TopBarMenuItems(onChoose, s, menuOpen, colors, this)
                }
            }
        }
        if (showSelector) {
            // Not shown without a loader or with no portfolios; for a combined view it receives a
            // null id.
            if (loadReport != null && s.view.portfolios.isNotEmpty()) {
                ShareReportButton(ScreenKey.portfolioId(current), loadReport, reportMenu, onReportMenuHandled)
            }
            IconButton(onClick = onAdd) {
                Icon(InvestIcons.Add, tr("Добавить портфель"), tint = c.accent)
            }
        }
        // Amount hiding stays available on calendar and analytics and is dropped only on settings.
        if (tab != "settings") {
            IconButton(onClick = onEye) {
                Icon(
                    if (s.hidden) InvestIcons.EyeOff else InvestIcons.Eye,
                    tr(if (s.hidden) "Показать суммы" else "Скрыть суммы")
                )
            }
        }
        // Editing needs one concrete portfolio, so combined views get no edit button.
        if (ScreenKey.portfolioId(current) != null && showSelector) {
            IconButton(onClick = onEdit) {
                Icon(InvestIcons.Edit, tr("Изменить счёт"), tint = c.muted)
            }
        }
    }
}
