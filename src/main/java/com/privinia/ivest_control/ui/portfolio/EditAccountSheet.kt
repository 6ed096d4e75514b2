/*
 * Shows a modal bottom sheet that edits one portfolio account. It offers a name field capped at 30
 * characters, a grid of color choices and, when a broker is given, a collapsible token form.
 * Drafts live in local state keyed by the portfolio id, so passing a different portfolio resets
 * them, and nothing reaches the caller until Save or Connect is pressed. While busy is true,
 * dismissing the sheet is ignored and most controls are disabled, so the caller must clear busy
 * before the sheet can close.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import com.privinia.ivest_control.ui.components.ColorDot
import com.privinia.ivest_control.ui.components.toneColor
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.ui.theme.getColor

/**
 * «Изменить счёт» — bottom sheet: rename, recolor, or connect an account by broker token.
 */
@Composable
fun EditAccountSheet(
    portfolio: PortfolioInfo,
    /** The stored color code, or null. */
    color: String?,
    /** Position in the list — the default color resolves from this. */
    index: Int,
    /** An operation is running (controls are disabled). */
    busy: Boolean,
    /** Last error line, shown above the buttons. */
    error: String?,
    onColor: (PortfolioColor) -> Unit,
    onRename: (String) -> Unit,
    onClose: () -> Unit,
    /** Non-null ⇒ offer connecting the account by broker token. */
    tokenBroker: String? = null,
    /** (token, deleteOperationHistory). */
    onConnect: (String, Boolean) -> Unit = { _, _ -> },
) {
    val colors = InvestTheme.colors
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keying remember on portfolio.id keeps the draft name across recompositions of the same
    // account and resets it to the stored name when another account is passed.
    var name by remember(portfolio.id) { mutableStateOf(portfolio.name) }
    // Recomputed on every composition; when color is null the default comes from the list
    // position, so Save compares the selection against what the list currently shows.
    val initialColor = PortfolioColor.resolve(color, index)
    var selected by remember(portfolio.id) { mutableStateOf(initialColor) }
    // Comparing the trimmed draft means surrounding spaces alone are no change: a draft of "Main "
    // against a stored "Main" leaves nameChanged false.
    val nameChanged = name.trim() != portfolio.name
    // A blank name never enables Save by itself: clearing the field while keeping the same color
    // leaves the button disabled.
    val canSave = (nameChanged && name.isNotBlank()) || selected != initialColor

    ModalBottomSheet(
        onDismissRequest = { if (!busy) onClose() },
        sheetState = sheetState,
        containerColor = colors.bg,
        shape = MaterialTheme.shapes.large.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        ),
    ) {
        SheetColumn {
            Text(
                tr("Изменить счёт"),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 30) name = it },
                label = { Text("Название счёта") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(tr("Цвет"), style = MaterialTheme.typography.bodySmall, color = colors.muted)
            // Five colors per row.
            PortfolioColor.entries.chunked(5).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // This lambda's color shadows the composable's color parameter and is a
                    // PortfolioColor; chunked(5) lays out, for example, 12 entries as rows of 5, 5
                    // and 2.
                    row.forEach { color ->
                        IconButton(
                            onClick = { selected = color },
                            modifier = if (color == selected) {
                                // Only the current draft selection gets the accent ring; tapping
                                // updates local state and stays enabled while busy.
                                Modifier.border(2.dp, colors.accent, CircleShape)
                            } else {
                                Modifier
                            },
                        ) { ColorDot(color = color.getColor(), size = 28.dp) }
                    }
                }
            }
            if (tokenBroker != null) {
                // Passing the id keys the token form's own state, so it collapses and clears when
                // another account is shown.
                ConnectToken(portfolio.id, busy, onConnect)
            }
            if (error != null) {
                // The error text goes through tr before display and is tinted with the DOWN tone
                // color.
                Text(tr(error), color = toneColor(Tone.DOWN))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Cancel closes without calling onColor or onRename, so the drafts are discarded.
                TextButton(onClick = onClose, enabled = !busy) { Text("Отмена") }
                // Color is reported first. A valid rename then calls onRename and leaves closing
                // to the caller; otherwise the sheet closes through onClose right after onColor.
                Button(
                    onClick = {
                        if (selected != initialColor) onColor(selected)
                        if (nameChanged && name.isNotBlank()) onRename(name.trim()) else onClose()
                    },
                    enabled = !busy && canSave,
                ) { Text("Сохранить") }
            }
        }
    }
}

/**
 * Connects the account to a broker by token; the token and the delete-history
 * flag are passed to [onConnect].
 */
@Composable
private fun ConnectToken(
    id: Long,
    busy: Boolean,
    /** (token, deleteOperationHistory). */
    onConnect: (String, Boolean) -> Unit,
) {
    val colors = InvestTheme.colors
    // The form starts collapsed with an empty, hidden token, and deleting history is on by
    // default.
    var expanded by remember(id) { mutableStateOf(false) }
    var token by remember(id) { mutableStateOf("") }
    var showToken by remember(id) { mutableStateOf(false) }
    var deleteHistory by remember(id) { mutableStateOf(true) }

    if (!expanded) {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Переподключить по токену") }
        // Returning early leaves only the expand button on screen; the form below is composed only
        // once expanded is true.
        return
    }

    Text(tr("Подключить по токену"), fontWeight = FontWeight.SemiBold)
    Text(
        tr(
            "Позиции, деньги и сделки будет загружать сервер по токену брокера. Токен уйдёт на сервер " +
                "в зашифрованном виде; на телефоне не сохраняется.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = colors.muted,
    )
    // The token is kept exactly as typed; it is not trimmed before it is handed to onConnect.
    OutlinedTextField(
        value = token,
        onValueChange = { token = it },
        placeholder = { Text("Токен брокера") },
        singleLine = true,
        enabled = !busy,
        visualTransformation = if (showToken) {
            VisualTransformation.None
        } else {
            // The token is masked by default, and the trailing toggle swaps between masked and
            // plain display.
            PasswordVisualTransformation()
        },
        trailingIcon = {
            TextButton(onClick = { showToken = !showToken }) {
                // The show/hide toggle has no busy check, so it stays usable while a connection is
                // being checked.
                Text(tr(if (showToken) "Скрыть" else "Показать"))
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox value is passed to onConnect as deleteOperationHistory.
        Checkbox(checked = deleteHistory, onCheckedChange = { deleteHistory = it }, enabled = !busy)
        Text(
            tr(
                "Удалить сделки, внесённые вручную и из отчёта, — иначе бумаги задвоятся с позициями брокера",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // This progress note appears only while busy is true, alongside the disabled field and
    // buttons.
    if (busy) {
        Text(
            tr("Проверяю токен у брокера — это может занять до минуты…"),
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
    }
    // Whitespace-only tokens keep the button disabled; a tap passes the raw token and the flag,
    // and the form stays expanded afterwards.
    Button(
        onClick = { onConnect(token, deleteHistory) },
        enabled = !busy && token.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Подключить") }
}
