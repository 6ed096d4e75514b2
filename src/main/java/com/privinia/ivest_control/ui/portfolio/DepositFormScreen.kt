/*
 * Shows the add/edit form for a deposit-type record on its own screen, driven entirely by
 * DepositsViewModel state. DepositFormScreen waits for the list to load, then asks the view model
 * to open a blank form or load the one matching editId. It returns via onBack once the done
 * counter moves past its value on entry. DepositFormView renders only the fields that fit the
 * record's kind and sends every edit back through view-model callbacks. The date dialogs are local
 * UI state, while the delete confirmation opens whenever the view model sets deleteAsk.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.ErrorBanner
import com.privinia.ivest_control.ui.components.toneColor
import com.privinia.ivest_control.ui.theme.InvestTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Two-digit day and month plus a four-digit year, separated by dots; used for both date buttons.
 */
private val DMY_DEPOSIT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Подпись способа начисления процентов в форме. */
fun interestChoice(mode: String): String = tr(
    when (mode) {
        "monthly" -> "Каждый месяц на карту или счёт"
        "capitalize" -> "Капитализация — прибавляются к вкладу"
        "daily" -> "Капитализация каждый день"
        else -> "В конце срока"
    },
)

/**
 * Форма счёта отдельным экраном: [editId] — правка записи, null — новая. После сохранения или
 * удаления — [onBack]; истёкшая сессия уходит в [onSessionError].
 */
@Composable
fun DepositFormScreen(vm: DepositsViewModel, editId: Long?, onBack: () -> Unit, onSessionError: (ApiError) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so state changes in the background
    // are picked up on return.
    val ui by vm.state.collectAsStateWithLifecycle()
    val c = InvestTheme.colors

    // Keyed on the error itself, so each distinct error is reported once; a null error does
    // nothing.
    LaunchedEffect(ui.sessionError) { ui.sessionError?.let(onSessionError) }
    // Назад — по росту счётчика done относительно входа на экран.
    val startDone = remember(vm) { ui.done }
    // For example, if done was 2 on entry, a save that raises it to 3 closes the screen; without
    // the baseline, a count already left at 2 by an earlier save would close it at once.
    LaunchedEffect(ui.done) { if (ui.done > startDone) onBack() }
    // Форма открывается, когда список загружен: свободное имя и правка ищутся в нём.
    var notFound by rememberSaveable { mutableStateOf(false) }
    // Keyed on loaded, so this runs once the list arrives, not on every state change.
    LaunchedEffect(ui.loaded) {
        // The null check keeps a form that is already open, with the user's edits, from being
        // reset on a later change of loaded.
        if (ui.loaded && ui.form == null) {
            // editById returns false when no record has that id; notFound is saveable, so the
            // message survives recreation.
            if (editId == null) vm.openForm() else notFound = !vm.editById(editId)
        }
    }

    ScreenColumn {
        Title(tr(if (editId == null) "Новая запись" else "Изменить запись"), onBack)
        ui.error?.let { ErrorBanner(tr(it), Modifier, vm::dismissError) }
        val f = ui.form
        // Branch order matters: an open form wins over the not-found flag, and the loading text
        // shows only when neither applies.
        when {
            f != null -> DepositFormView(f, ui, vm, onBack)
            notFound -> Text(tr("Запись не найдена"), color = c.muted)
            else -> Text(tr("Загружаю…"), color = c.muted)
        }
    }
    // Shown whenever the view model holds a pending delete, independently of which form branch is
    // visible.
    ui.deleteAsk?.let { DeleteDepositDialog(it, vm) }
}

/** Поля формы счёта и кнопки; общие для шторки на экране банка и отдельного экрана. */
@Composable
internal fun DepositFormView(f: DepositForm, ui: DepositsUiState, vm: DepositsViewModel, onCancel: () -> Unit) {
    val c = InvestTheme.colors
    val busy = ui.formBusy
    // Which calendar is open is plain remembered state, so an open picker is lost on recreation
    // while the form data stays in the view model.
    var picking by remember { mutableStateOf(Picking.NONE) }

    // Переоткрываемый вклад остаётся вкладом: вид не выбирается, вместо него — пояснение.
    if (f.reopen) {
        Text(
            tr("Вклад откроется заново с сегодняшнего дня на полгода — даты и сумму можно поменять. Сумма вклада спишется с «Денег на счёте»."),
            color = c.muted, style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Choice(tr("Что добавляем"), DepositKind.entries, f.kind, { it.title }, vm::onKind, !busy)
    }

    OutlinedTextField(
        value = f.name, onValueChange = vm::onName, label = nameLabel,
        placeholder = {
            Text(tr(if (f.kind == DepositKind.MONEY) "Например, Основной счёт" else "Например, Накопительный"))
        },
        enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    // The thousands transformation changes only what is displayed; f.amount and the value passed
    // to onAmount stay as typed.
    OutlinedTextField(
        value = f.amount, onValueChange = vm::onAmount,
        label = if (f.kind == DepositKind.MONEY) ({ Text(tr("Сумма на счёте")) }) else sumLabel,
        visualTransformation = ThousandsTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    // Currency options are labelled with their sign, via sign.
    Choice(tr("Валюта"), DepositsViewModel.CURRENCIES, f.currency, ::sign, vm::onCurrency, !busy)

    // У денег на счёте нет ставки, дат и начисления.
    if (f.kind != DepositKind.MONEY) {
        OutlinedTextField(
            value = f.rate, onValueChange = vm::onRate, label = rateLabel,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(onClick = { picking = Picking.OPENED }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("${tr("Дата открытия")}: ${f.opened.format(DMY_DEPOSIT)}")
        }
        // Дата окончания — только у вклада; срок словами под ней.
        if (f.kind == DepositKind.DEPOSIT) {
            OutlinedButton(onClick = { picking = Picking.CLOSES }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("${tr("Дата окончания")}: ${f.closes?.format(DMY_DEPOSIT) ?: "—"}")
            }
            if (f.termText.isNotEmpty()) Text(tr("срок {0}", f.termText), color = c.muted)
        }
        // The interest selector appears only when the form offers at least one mode; with an empty
        // list it is omitted.
        if (f.interestModes.isNotEmpty()) {
            Choice(tr("Проценты"), f.interestModes, f.interest, ::interestChoice, vm::onInterest, !busy)
        }
    }

    OutlinedTextField(
        value = f.note, onValueChange = vm::onNote, label = noteLabel, placeholder = optionalLabel,
        enabled = !busy, modifier = Modifier.fillMaxWidth(),
    )

    // The message colour follows formTone, which the view model sets alongside the message.
    if (ui.formMessage.isNotEmpty()) Text(tr(ui.formMessage), color = toneColor(ui.formTone))
    if (busy) Text(tr("Сохраняю…"), color = toneColor(Tone.MUTED))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(),
    ) {
        // Удалить можно только уже сохранённую запись.
        if (f.editId != null) TextButton(onClick = vm::askDeleteEdited, enabled = !busy, content = deleteLabel)
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onCancel, enabled = !busy, content = formCancelText)
        // Submit needs both an idle form and f.ready, so an incomplete form can't be sent and a
        // save can't be started twice.
        Button(onClick = vm::submit, enabled = !busy && f.ready) {
            Text(tr(if (f.reopen) "Переоткрыть" else if (f.editId != null) "Сохранить" else "Добавить"))
        }
    }

    when (picking) {
        Picking.OPENED -> DepositDatePick(f.opened, null, vm::onOpened) { picking = Picking.NONE }
        // With no end date yet, the calendar starts one year after the opening date.
        Picking.CLOSES -> DepositDatePick(
            f.closes ?: f.opened.plusYears(1), tr("Выберите дату окончания вклада"), vm::onCloses,
        ) { picking = Picking.NONE }
        Picking.NONE -> Unit
    }
}

/** Календарь для даты счёта; дата выбирается в UTC, как её отдаёт DatePicker. */
@Composable
private fun DepositDatePick(date: LocalDate, title: String?, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // The date becomes UTC midnight in epoch millis, and the confirm handler converts back with
    // the same offset, so the chosen day does not shift with the device's time zone.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    onDismiss()
                },
                content = okTextButton,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = datePickCancelText) },
    ) {
        // Без своего заголовка остаётся заголовок DatePicker по умолчанию.
        if (title == null) DatePicker(state)
        else DatePicker(state, title = { Text(title, Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp)) })
    }
}

/** Подтверждение удаления счёта. */
@Composable
internal fun DeleteDepositDialog(d: DepositDto, vm: DepositsViewModel) {
    // Tapping outside the dialog cancels the same way as the cancel button, so a pending delete
    // never stays open without the dialog.
    AlertDialog(
        onDismissRequest = vm::cancelDelete,
        confirmButton = { TextButton(onClick = vm::deleteConfirmed, content = deleteLabel) },
        dismissButton = { TextButton(onClick = vm::cancelDelete, content = deleteDialogCancelText) },
        title = { Text(tr("Удалить «{0}»?", d.name)) },
    )
}
