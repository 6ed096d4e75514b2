package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.privinia.ivest_control.domain.calendar.BondCoupon
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * Общие куски экранов портфелей, настроек и аналитики: карточка, колонка экрана, заголовки,
 * выбор из списка и локали, которые оболочка отдаёт вложенным экранам.
 */

/** Загрузчик логотипов бумаг. Без провайдера — null: логотипы не грузятся, рисуются буквы. */
val LocalLogoLoader = staticCompositionLocalOf<ImageLoader?> { null }

/** Нижний отступ внешнего Scaffold (плавающая панель вкладок); экраны добавляют его сами. */
val LocalBottomInset = compositionLocalOf { 0.dp }

/** Купоны облигации по ISIN из календаря. Без провайдера — пустой список. */
val LocalBondCoupons = staticCompositionLocalOf<(String) -> List<BondCoupon>> { { emptyList() } }

private val CARD_SHAPE = RoundedCornerShape(14.dp)

/**
 * Карточка-панель. The caller's modifier comes after the clip and the panel fill, so a drawn
 * background (livingGradient) and a click ripple stay inside the rounded shape.
 */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val c = InvestTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .clip(CARD_SHAPE)
            .background(c.panel)
            .then(modifier)
            .border(1.dp, c.border, CARD_SHAPE)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Прокручиваемая колонка экрана. The bottom padding includes [LocalBottomInset], so the last
 * item can scroll out from under the tab bar.
 */
@Composable
fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    val bottom: Dp = LocalBottomInset.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Колонка содержимого нижнего листа: отступы и прокрутка, если лист выше экрана. */
@Composable
fun SheetColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Заголовок экрана; с [onBack] слева кнопка «назад». */
@Composable
fun Title(text: String, onBack: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(InvestIcons.back, tr("Назад")) }
        }
        Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Строка над содержимым экрана: «назад», подпись (дата данных), крутилка на время загрузки или
 * кнопка обновления, затем [trailing].
 */
@Composable
fun SubBar(
    text: String,
    loading: Boolean,
    onRefresh: () -> Unit,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = InvestTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(InvestIcons.back, tr("Назад")) }
        }
        Text(
            text,
            Modifier.weight(1f),
            color = c.muted,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // While loading, the spinner takes the refresh button's place, so a second refresh can't
        // be started.
        if (loading) {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else {
            IconButton(onClick = onRefresh) { Icon(InvestIcons.refresh, tr("Обновить"), tint = c.muted) }
        }
        trailing()
    }
}

/** Выбор одного значения из списка: поле с текущим значением, по нажатию — меню вариантов. */
@Composable
fun <T> Choice(
    caption: String = "",
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    enabled: Boolean = true,
) {
    val c = InvestTheme.colors
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (caption.isNotEmpty()) {
            Text(caption, color = c.muted, style = MaterialTheme.typography.bodySmall)
        }
        Box {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(shape)
                    .border(1.dp, c.border, shape)
                    .clickable(enabled = enabled) { open = true }
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label(selected),
                    Modifier.weight(1f),
                    color = if (enabled) c.text else c.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(InvestIcons.dropDown, contentDescription = null, tint = c.muted)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(label(option)) },
                        onClick = {
                            open = false
                            onSelect(option)
                        },
                    )
                }
            }
        }
    }
}
