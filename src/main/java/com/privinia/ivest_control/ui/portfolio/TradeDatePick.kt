package com.privinia.ivest_control.ui.portfolio

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable

import com.privinia.ivest_control.domain.i18n.tr

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Выбор даты сделки: диалог открывается на [date]; «OK» отдаёт выбранную дату в [onPick] и
 * закрывает диалог через [onDismiss], «Отмена» — только закрывает.
 */
@Composable
fun TradeDatePick(date: LocalDate, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // The picker counts days as UTC midnights, so the date goes in and comes out through UTC.
    val state = rememberDatePickerState(initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    ) {
        DatePicker(state)
    }
}
