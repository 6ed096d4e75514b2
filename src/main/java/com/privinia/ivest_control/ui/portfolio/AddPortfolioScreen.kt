/*
 * Renders the bottom sheet for adding a portfolio and reads a token file for it. The form state
 * comes from the view model's `state` flow, and every edit, toggle and submit is sent back to the
 * view model, so these composables hold no form state of their own. The screen switches between
 * two views: a brand search list while no brand is chosen, and the full form once one is. Creation
 * and session expiry arrive as state fields and are passed to the callbacks. The file picker's
 * result goes through `pickTokenFile`, which can use `readTokenFile` to get the file name and at
 * most 4097 bytes.
 */
package com.privinia.ivest_control.ui.portfolio

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.domain.catalog.Brand
import com.privinia.ivest_control.domain.catalog.PortfolioKind
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.BrandIcon
import com.privinia.ivest_control.ui.components.Segmented
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.components.SecureScreen
import com.privinia.ivest_control.ui.components.toneColor
import com.privinia.ivest_control.ui.theme.InvestTheme

import kotlinx.coroutines.launch

/**
 * Экран подключения портфеля — контент модальной нижней плашки. Пока идёт
 * отправка ([AddPortfolioUiState.busy]), кнопка «назад» перехвачена. После
 * успеха ([AddPortfolioUiState.created]) вызывается [onCreated], при
 * [AddPortfolioUiState.sessionExpired] — [onSessionError]. [onClose] — по
 * кнопке «Отмена».
 */
@Composable
fun AddPortfolioScreen(
    vm: AddPortfolioViewModel,
    onCreated: (PortfolioDto) -> Unit,
    onSessionError: (ApiError) -> Unit,
    onClose: () -> Unit,
    logos: Map<String, LogoDto> = emptyMap(),
) {
    SecureScreen()
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = InvestTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each effect runs again only when its key changes, so a `created` or `sessionExpired` value
    // that stays the same across recompositions is reported once; null does nothing.
    LaunchedEffect(state.created) { state.created?.let(onCreated) }
    LaunchedEffect(state.sessionExpired) { state.sessionExpired?.let(onSessionError) }
    // This handler is enabled only while busy, and its empty body swallows the back press. When
    // not busy, back goes to outer handlers such as the sheet's dismissal.
    BackHandler(enabled = state.busy) { /* во время отправки назад не пройдёт */ }

    // A null uri means the picker was cancelled. pickTokenFile runs in the composition's scope and is
    // cancelled if the screen leaves composition.
    val pickToken = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { scope.launch { pickTokenFile(vm, context, it) } }
    }

    SheetColumn {
            Text(tr("Новый портфель"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

            Segmented(
                PortfolioKind.entries,
                state.kind,
                { it.title },
                vm::onKind,
                Modifier.fillMaxWidth(),
            )

            // Copied to a local so the null check smart-casts; `state.brand` is read through a
            // delegated property and cannot be smart-cast directly.
            val brand = state.brand
            // With no brand chosen, only the kind switch and the search list show. The name, token
            // and submit controls appear after `onBrand` sets a brand.
            if (brand == null) {
                BrandList(state, vm, logos)
            } else {
                // Выбранная организация; нажатие возвращает к списку.
                BrandRow(brand, logos, chosen = true) { vm.clearBrand() }

                OutlinedTextField(
                    value = state.name,
                    onValueChange = vm::onName,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text(tr("Название")) },
                    placeholder = {
                        Text(tr(if (state.isBank) "Например, Сбербанк" else "Например, Брокерский счёт"))
                    },
                    singleLine = true,
                )

                // The account-type choice is skipped for banks. It is disabled, not hidden, while
                // a request is in flight.
                if (!state.isBank) {
                    Choice(tr("Вид счёта"), Regime.entries, state.regime, { it.title }, vm::onRegime, !state.busy)
                }

                // Способ подключения — только у организаций, где можно подключиться по токену.
                if (state.canUseToken) {
                    // The connection-mode switch appears only for brands that allow token login.
                    // Elsewhere `state.mode` is not shown and cannot be changed here.
                    Segmented(
                        ConnectMode.entries,
                        state.mode,
                        { it.title },
                        vm::setMode,
                        Modifier.fillMaxWidth(),
                    )
                }

                // The branches are checked in order and only the first match shows. A bank always
                // gets the deposit hint whatever `noToken` is. A token-capable brand with
                // `noToken` gets the "add later" hint. Any other `noToken` brand gets the "no API"
                // hint. Token fields show only when none of these match.
                if (state.isBank) {
                    Text(
                        tr("Сюда добавляются вклады, накопительные счета и просто деньги на счёте: проценты и сроки указываются у каждого счёта отдельно."),
                        color = colors.muted,
                    )
                } else if (state.canUseToken && state.noToken) {
                    Text(
                        tr("Токен не нужен: позиции добавьте сами — вручную или импортом отчёта брокера (Excel или CSV со сделками). Подключить токен можно позже: «Изменить счёт» → «Подключить по токену»."),
                        color = colors.muted,
                    )
                } else if (state.noToken) {
                    Text(
                        tr("Приложение пока не может работать с API этого брокера. Позиции добавляются вручную или импортом отчёта брокера: файл Excel или CSV со сделками. Всё остальное работает как обычно: позиции, доход, календарь выплат."),
                        color = colors.muted,
                    )
                } else {
                    // The picker filters by these MIME types: any text type, plus generic binary
                    // for files the provider does not type.
                    TokenFields(vm, state, onPickFile = { pickToken.launch(arrayOf("text/*", "application/octet-stream")) })
                }

                // `message` is passed through `tr` at display time, and its colour comes from
                // `messageTone`.
                if (state.message.isNotEmpty()) {
                    Text(tr(state.message), color = toneColor(state.messageTone))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    // Отмена — уровень ниже «Создать»: текстовая кнопка
                    // (сначала Отмена, затем основная).
                    TextButton(onClick = onClose, enabled = !state.busy) { Text(tr("Отмена")) }
                    // Submit needs only a non-blank name and no request in flight; the token or
                    // file is not checked here.
                    Button(
                        onClick = { vm.submit() },
                        enabled = !state.busy && state.name.isNotBlank(),
                    ) { Text(tr("Создать")) }
                }
            }
    }
}

/**
 * Модальная нижняя плашка создания портфеля. [onClose] — закрытие шторки
 * (не во время отправки) и кнопка «Отмена»; успех уходит через [onCreated]
 * в контенте.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddPortfolioSheet(
    vm: AddPortfolioViewModel,
    onCreated: (PortfolioDto) -> Unit,
    onSessionError: (ApiError) -> Unit,
    onClose: () -> Unit,
    logos: Map<String, LogoDto> = emptyMap(),
) {
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The state is collected here as well so the dismiss lambda can read `busy` at the moment of
    // dismissal.
    val state by vm.state.collectAsStateWithLifecycle()
    // While busy, dismiss requests are ignored and `onClose` is not called.
    ModalBottomSheet(
        onDismissRequest = { if (!state.busy) onClose() },
        sheetState = sheetState,
        // Нижние углы шторки без скругления.
        shape = MaterialTheme.shapes.large.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        ),
        containerColor = InvestTheme.colors.bg,
    ) {
        // The same `onClose` is passed down, so the Cancel button and dismissing the sheet both
        // close through one callback.
        AddPortfolioScreen(vm, onCreated, onSessionError, onClose, logos = logos)
    }
}

/** Поиск организации — общий для банка и брокера. */
@Composable
private fun BrandList(state: AddPortfolioUiState, model: AddPortfolioViewModel, logos: Map<String, LogoDto>) {
    val colors = InvestTheme.colors
    OutlinedTextField(
        value = state.query,
        onValueChange = model::onQuery,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr(if (state.isBank) "Банк" else "Брокер")) },
        placeholder = { Text(tr("Поиск")) },
        singleLine = true,
    )
    // With no matches, the list is replaced by a hint that names the generic "other" entry for the
    // current kind.
    if (state.found.isEmpty()) {
        Text(tr("Ничего не нашлось — выберите «{0}»", tr(if (state.isBank) "Другой банк" else "Другой брокер")), color = colors.muted)
    } else {
        Card {
            // A country header is emitted whenever the country differs from the previous non-empty
            // one. For countries A, A, B, headers appear before rows 0 and 2. If A comes back
            // after B, its header repeats, so the grouping depends on the order of `found`. An
            // empty country adds no header and does not reset the tracker. The variable is a plain
            // local, reset on every recomposition.
            var lastCountry = ""
            state.found.forEachIndexed { i, b ->
                if (b.country.isNotEmpty() && b.country != lastCountry) {
                    lastCountry = b.country
                    // The first header gets no top padding so it sits flush with the card's top
                    // edge.
                    Text(
                        lastCountry,
                        modifier = Modifier.padding(top = if (i == 0) 0.dp else 6.dp),
                        color = colors.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // A divider goes before every row except the first, including right after a
                // country header.
                if (i > 0) HorizontalDivider(color = colors.grid)
                BrandRow(b, logos) { model.onBrand(b) }
            }
        }
        // The broker note shows only for non-bank kinds, and only when the search found something.
        if (!state.isBank) {
            Text(
                tr("У Т-Банка, Финама и БКС позиции загрузит сам сервер по токену. У остальных брокеров позиции добавляются вручную или импортом из файла."),
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Строка организации: логотип, название, пометка «API» для подключения по токену. */
@Composable
private fun BrandRow(brand: Brand, logos: Map<String, LogoDto>, chosen: Boolean = false, onClick: () -> Unit) {
    val colors = InvestTheme.colors
    // The row is at least 48 dp tall so it is easy to tap, and the whole row is clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandIcon(brand, logos = logos)
        Text(
            brand.title,
            modifier = Modifier.weight(1f),
            fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The "API" badge marks brands whose positions can be loaded with a token.
        if (brand.needsToken) {
            Text(
                "API",
                modifier = Modifier
                    .background(colors.panel2, MaterialTheme.shapes.extraSmall)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = colors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // A chosen row ends with an accent "change" label and the click clears the choice. List
        // rows end with a chevron instead.
        if (chosen) {
            Text(tr("Изменить"), color = colors.accent)
        } else {
            Icon(InvestIcons.chevronRight, contentDescription = null, tint = colors.muted)
        }
    }
}

/** Поля токена: выбор источника, секретное поле, честное уведомление. */
@Composable
private fun TokenFields(model: AddPortfolioViewModel, state: AddPortfolioUiState, onPickFile: () -> Unit) {
    val colors = InvestTheme.colors

    Text(tr("Токен"), fontWeight = FontWeight.SemiBold)
    Segmented(
        TokenSource.entries,
        state.source,
        { it.title },
        model::setSource,
        Modifier.fillMaxWidth(),
    )
    // The token source decides which input shows: a secret text field, or a file chooser with a
    // read-only name field.
    when (state.source) {
        TokenSource.INPUT -> {
            // The token is masked unless `tokenVisible` is set. A password keyboard with
            // autocorrect off keeps the keyboard from suggesting or learning the value.
            OutlinedTextField(
                value = state.token,
                onValueChange = model::onToken,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                placeholder = { Text(tr("Вставьте токен")) },
                trailingIcon = {
                    TextButton(onClick = { model.toggleTokenVisible() }) {
                        Text(tr(if (state.tokenVisible) "Скрыть" else "Показать"))
                    }
                },
                visualTransformation = if (state.tokenVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Text(
                tr("Уйдёт на сервер в зашифрованном виде; на телефоне не сохраняется."),
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TokenSource.FILE -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This field only displays `fileName`. Edits are ignored, and it changes only when
                // the view model sets a new name.
                OutlinedTextField(
                    value = state.fileName,
                    onValueChange = {},
                    modifier = Modifier.weight(1f),
                    readOnly = true,
                    placeholder = { Text(tr("Файл не выбран")) },
                    singleLine = true,
                )
                // The button is moved down 8 dp because the row aligns to the top edge.
                OutlinedButton(
                    onClick = onPickFile,
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !state.busy,
                ) { Text(tr("Выбрать")) }
            }
            Text(
                tr("Приложение прочитает токен из файла и отправит на сервер."),
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Короткое уведомление о токене; подробности — по кнопке.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.accentSoft, MaterialTheme.shapes.medium)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(tr("Токен — это ключ доступа к вашему брокерскому счёту"), fontWeight = FontWeight.SemiBold)
        Text(tr("Храните его как пароль. Все запросы приложения к брокеру — только на чтение."))
        // The detailed bullet list shows only while `noticeOpen` is true, and the button below
        // toggles it.
        if (state.noticeOpen) {
            Text(
                tr(
                    "• Токен отправляется на ваш сервер Invest один раз, сервер хранит его в зашифрованном виде и никому не отдаёт — даже этому приложению. На телефоне токен не сохраняется.\n" +
                        "• Если выбрать файл, приложение прочитает токен из него и отправит на сервер.\n" +
                        "• Сервер передаёт токен только брокеру — по защищённому соединению.\n" +
                        "• Приложение только получает данные: позиции, деньги на счёте, операции и графики купонов. Заявок оно не выставляет и денег не переводит.\n" +
                        "• Т-Банк: выпускайте токен с доступом «Только для чтения» — даже если он попадёт к посторонним, торговать с ним будет нельзя.\n" +
                        "• Финам: в документации не описан выбор прав для токена — считайте, что он даёт полный доступ, и храните его особенно бережно.\n" +
                        "• БКС: создайте в веб-версии БКС Мир инвестиций токен API «для чтения» — токен для торговли приложение не примет. Токен действует 90 дней, потом создайте новый.\n" +
                        "• Не пересылайте токен и не кладите файл с ним в общие папки. Если токен мог попасть к посторонним — отзовите его в личном кабинете брокера и выпустите новый.",
                ),
                color = colors.muted,
            )
        }
        TextButton(onClick = model::toggleNotice) {
            Text(tr(if (state.noticeOpen) "Свернуть ▴" else "Подробнее ▾"))
        }
    }
}

/** Читает файл токена по Uri: имя — с провайдера (или последний сегмент пути),
 *  байты — потоком, не больше 4 КиБ + 1 байт; рабочий буфер затирается нулями. */
internal fun readTokenFile(context: Context, uri: Uri): Pair<String, ByteArray> {
    val resolver = context.contentResolver
    // The display name is read from the first cursor row, and `use` closes the cursor. If the
    // query returns null or no row, the name falls back to the last path segment, then to an empty
    // string.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment
        ?: ""
    // A null stream from the resolver throws `IllegalArgumentException` here.
    val stream = requireNotNull(resolver.openInputStream(uri))
    val limit = 4096
    val bytes = stream.use {
        // The buffer holds one byte more than the limit. A result of exactly 4097 bytes therefore
        // tells the caller the file is longer than 4096, without reading the rest.
        val buffer = ByteArray(limit + 1)
        var filled = 0
        // The loop ends at end of stream or once the buffer is full (filled = 4097). For a 10-byte
        // file, the first read returns 10 and the next returns -1, so filled is 10. For a 10
        // 000-byte file, reads stop at 4097.
        while (filled <= limit) {
            // One read may return fewer bytes than asked, so reads repeat at the current offset.
            // The requested length is at least 1 inside the loop, so a read returns -1 or
            // advances.
            val n = it.read(buffer, filled, buffer.size - filled)
            if (n < 0) break
            filled += n
        }
        // Only the filled part is copied out, and the larger working buffer is zeroed. The
        // returned array still holds the token bytes.
        val exact = buffer.copyOf(filled)
        buffer.fill(0)
        exact
    }
    return name to bytes
}
