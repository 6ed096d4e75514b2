/*
 * Shows a modal confirmation for deleting the account, where the user must type their password.
 * All displayed values come from the view model's state: password edits go to vm.onPassword, the
 * delete tap goes to vm.delete, and onDeleted runs once state.deleted becomes true. While
 * state.busy is set, the password field, the cancel button and back-press dismissal are all
 * disabled. The dialog window is marked secure, and autofill is turned off for its view while the
 * dialog is shown.
 */
package com.privinia.ivest_control.ui.profile

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.toneColor
import com.privinia.ivest_control.ui.theme.InvestColors
import com.privinia.ivest_control.ui.theme.InvestTheme

@Composable
fun DeleteAccountDialog(
    vm: DeleteAccountViewModel,
    email: String,
    onCancel: () -> Unit,
    onDeleted: () -> Unit
) {
    // Collecting with lifecycle awareness pauses collection while the host is below STARTED, and
    // each new state value recomposes the dialog.
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = InvestTheme.colors
    // Keyed on state.deleted, so onDeleted runs when the flag changes to true, not on every
    // recomposition; if the dialog first appears with deleted already true, it runs right away.
    LaunchedEffect(state.deleted) {
        if (state.deleted) {
            onDeleted()
        }
    }
    // Taps outside the dialog are ignored (dismissOnClickOutside = false), so this request comes
    // mainly from back presses, which are dropped while a deletion is running. SecureOn sets the
    // window's secure flag, which blocks screenshots and hides the content from screen capture.
    Dialog(
        onDismissRequest = {
            if (!state.busy) {
                onCancel()
            }
        },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn
        )
    ) {
        // This is read inside the Dialog content, so it gives the view hosting the dialog's own
        // content.
        val view = LocalView.current
        // Keep autofill off for the dialog while it is shown, restore the previous setting afterwards.
        DisposableEffect(view) {
            val importantForAutofill = view.importantForAutofill
            view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            // Restores the value captured before the override; if the view changes, the old view
            // is restored before the new one is changed.
            onDispose { view.importantForAutofill = importantForAutofill }
        }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = colors.panel,
            contentColor = colors.text
        ) {
            // Scrolling keeps the buttons reachable when the keyboard or a small screen leaves too
            // little height.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = tr("Удалить аккаунт?"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = tr("Это действие нельзя отменить."),
                    color = colors.down,
                    fontWeight = FontWeight.SemiBold
                )
                Text(text = DeleteAccountViewModel.details(email), color = colors.muted)
                // The field displays state.password, so each keystroke goes through vm.onPassword
                // before it appears. Masking, a password keyboard and disabled autocorrect keep
                // the keyboard from showing the typed text as suggestions.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = vm::onPassword,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = ComposableSingletonsDeleteAccountDialog.passwordLabel,
                    placeholder = ComposableSingletonsDeleteAccountDialog.passwordPlaceholder,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password
                    ),
                    singleLine = true
                )
                // An empty message shows nothing. Non-empty messages are passed through tr, and
                // messageTone picks their colour.
                if (state.message.isNotEmpty()) {
                    Text(text = tr(state.message), color = toneColor(state.messageTone))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel calls the caller's callback directly and does not reset the view
                    // model's state.
                    TextButton(onClick = onCancel, enabled = !state.busy, content = ComposableSingletonsDeleteAccountDialog.cancelText)
                    // Only state.canDelete controls whether this button is enabled, since busy is
                    // not checked here; it uses the same warning colour as the irreversibility
                    // notice.
                    Button(
                        onClick = vm::delete,
                        enabled = state.canDelete,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.down,
                            contentColor = Color.White
                        ),
                        content = ComposableSingletonsDeleteAccountDialog.deleteForeverText
                    )
                }
            }
        }
    }
}
