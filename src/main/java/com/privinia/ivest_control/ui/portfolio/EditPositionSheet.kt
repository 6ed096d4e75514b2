/*
 * Shows a modal bottom sheet that records one buy or sell trade for a single portfolio position.
 * Every form value is read from the trades view model's state flow, and every edit goes back
 * through the model's handler methods. On entry the sheet asks the model to open a form for the
 * row, and it shows only a loading line until that form is non-null. The sheet closes itself once
 * the model's done counter rises above the value seen at first composition, and it forwards
 * session errors to the caller. While the model reports the form busy, all inputs, buttons and
 * swipe dismissal are blocked.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.format.fmtNum
import com.privinia.ivest_control.domain.format.fmtQty
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.ui.components.Segmented
import com.privinia.ivest_control.ui.components.toneColor
import com.privinia.ivest_control.ui.theme.InvestTheme
import java.time.format.DateTimeFormatter

/**
 * Zero-padded day, month and four-digit year separated by dots; it is used only for the label on
 * the date button.
 */
private val DMY_EDIT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Изменение позиции: форма сделки («Купил | Продал») на инструмент выбранной строки [row].
 * Отправка идёт через `vm.submit`; после успешной отправки шторка закрывается через [onDone].
 */
@Composable
fun EditPositionSheet(
    row: PositionRow,
    vm: TradesViewModel,
    onDone: () -> Unit,
    onSessionError: (ApiError) -> Unit,
    accounts: List<String> = emptyList(),
    account: String? = null,
    onAccount: (String) -> Unit = {},
) {
    // Lifecycle-aware collection, so the sheet stops following the model while its lifecycle is
    // below STARTED; everything below recomposes from this one snapshot.
    val ui by vm.state.collectAsStateWithLifecycle()
    // skipPartiallyExpanded opens the sheet straight to full height with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on the error value, so the callback fires once per distinct non-null error; a null
    // error does nothing.
    LaunchedEffect(ui.sessionError) { ui.sessionError?.let(onSessionError) }
    // Закрываем шторку только после успешной отправки — по росту счётчика done
    // относительно значения при входе в шторку.
    val startDone = remember(vm) { ui.done }
    // Example: if done was 3 on entry, the first run sees 3 and stays open; a successful submit
    // that raises it to 4 makes 4 > 3 and calls onDone. startDone is remembered per vm, so later
    // recompositions don't move the baseline.
    LaunchedEffect(ui.done) { if (ui.done > startDone) onDone() }

    // Открываем форму на этот тикер (или ключ позиции, если тикера нет) при входе в шторку.
    LaunchedEffect(vm, row.key) {
        // Falls back to the key only when the ticker is an empty string; because the effect is
        // keyed on vm and row.key, a different row or another account's view model opens the form.
        vm.openFor(row.ticker.ifEmpty { row.key })
    }
    // Скруглён только верх шторки.
    val sheetShape = MaterialTheme.shapes.large.copy(
        bottomStart = CornerSize(0.dp), bottomEnd = CornerSize(0.dp),
    )

    // Dismissal by swipe or scrim is ignored while busy, so a submit in progress can't be
    // abandoned by closing the sheet.
    ModalBottomSheet(
        onDismissRequest = { if (!ui.formBusy) onDone() },
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = InvestTheme.colors.bg,
    ) {
        val c = InvestTheme.colors
        SheetColumn {
            Text(tr("Изменить позицию"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            // The name stands in for the ticker when the ticker is empty; the quantity is the
            // position's current holding, not the trade amount.
            Text("${row.ticker.ifEmpty { row.name }} · ${tr("сейчас {0} шт.", fmtQty(row.qty))}", color = c.muted)

            // Где исполнить (если портфелей больше одного).
            if (accounts.size > 1 && account != null) {
                // Account names are shown as they are; the choice is disabled while busy, so the
                // target portfolio can't change during a submit.
                Choice(tr("Портфель"), accounts, account, { it }, onAccount, !ui.formBusy)
            }

            // Copied to a local so the else branch can use it as non-null; it stays null until the
            // model has built the form.
            val f = ui.form
            if (f == null) {
                Text(tr("Загружаю…"), color = c.muted)
            } else {
                // Купил | Продал — вид сделки.
                Segmented(
                    options = listOf("buy", "sell"),
                    selected = f.kind,
                    label = { tr(if (it == "sell") "Продал" else "Купил") },
                    onSelect = vm::onKind,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Одна строка: Кол · Цена, поровну по weight 1f.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The text is kept raw and handed to the model; the Decimal keyboard is only a
                    // hint and does not filter what is typed.
                    OutlinedTextField(
                        value = f.quantity, onValueChange = vm::onQuantity,
                        label = { Text(tr("Количество")) },
                        enabled = !ui.formBusy, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = f.price, onValueChange = vm::onPrice,
                        label = { Text(tr("Цена")) },
                        enabled = !ui.formBusy, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                    )
                }
                // Текущая биржевая цена позиции, если она известна.
                row.price?.let { price ->
                    Text(tr("сейчас на бирже {0} ₽", fmtNum(price)), color = c.muted,
                        style = MaterialTheme.typography.bodySmall)
                }

                // Дата сделки: кнопка открывает выбор даты.
                var showDate by remember { mutableStateOf(false) }
                // showDate is remembered inside the else branch, so it resets whenever the form
                // goes back to null.
                OutlinedButton(onClick = { showDate = true }, enabled = !ui.formBusy, modifier = Modifier.fillMaxWidth()) {
                    Text(tr("Дата: {0}", f.date.format(DMY_EDIT)))
                }
                // The picker gets the current trade date and writes a new one through the model;
                // the trailing lambda only hides it.
                if (showDate) TradeDatePick(f.date, vm::onDate) { showDate = false }

                // The "0" placeholder appears only while the field is empty; the value itself
                // stays an empty string.
                OutlinedTextField(
                    value = f.fee, onValueChange = vm::onFee, label = { Text(tr("Комиссия")) },
                    placeholder = { Text("0") },
                    enabled = !ui.formBusy, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )

                // Сообщение формы цветом по тону.
                if (ui.formMessage.isNotEmpty()) {
                    // The message is passed through tr as a key, so the model supplies
                    // untranslated text and the tone picks the colour.
                    Text(tr(ui.formMessage), color = toneColor(ui.formTone))
                }
                // Во время отправки показываем надпись тихим цветом; кнопки ниже отключены.
                if (ui.formBusy) {
                    Text(tr("Сохраняю сделку…"), color = toneColor(Tone.MUTED))
                }
                // Ряд кнопок, прижатый вправо.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    // Cancel closes directly without waiting for the done counter, and it is
                    // blocked while a submit runs.
                    TextButton(onClick = onDone, enabled = !ui.formBusy) { Text(tr("Отмена")) }
                    // The outcome is seen only through the state: the done counter on success, or
                    // formMessage and formTone otherwise.
                    Button(onClick = vm::submit, enabled = !ui.formBusy) {
                        Text(tr("Сохранить"))
                    }
                }

                // Каждое изменение позиции записывается отдельной сделкой.
                Text(
                    tr("Запишется сделкой: в «Сделках» её можно изменить или удалить."),
                    color = c.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
