/*
 * Builds the settings and profile screens as Compose UI that keeps almost no state of its own.
 * Every value comes in as a parameter and every change goes out through a callback, so the caller
 * owns theme, language, animation and token state and must pass the new values back for the UI to
 * change. SettingsScreen stacks its cards in a fixed order and shows the token, report and privacy
 * cards only when their inputs are non-empty. RemindersCard is the exception: it keeps a local
 * copy of the reminder flag, writes each change straight to DepositReminders and asks for
 * notification permission when turning the flag on needs it. ProfileScreen shows the same
 * name-or-email identity at a larger size and forwards the logout and delete actions.
 */
package com.privinia.ivest_control.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.domain.i18n.Lang
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.Avatar
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.portfolio.Card
import com.privinia.ivest_control.ui.portfolio.ScreenColumn
import com.privinia.ivest_control.ui.portfolio.Title
import com.privinia.ivest_control.ui.reminders.DepositReminders
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * Pairs of language code and label for the radio group, shown in list order. The entry with the
 * empty code is compared with the language parameter like any other. Its label is the only one
 * passed through tr; the other labels are shown as written.
 */
private val LANGUAGES = listOf(
    "" to "Как в телефоне",
    Lang.RU.code to "Русский",
    Lang.EN.code to "English",
)

/** Настройки: профиль, тема, анимации, токены брокеров, напоминания, отчёты, политика и язык. */
@Composable
fun SettingsScreen(
    user: UserDto,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    animations: Boolean,
    onAnimations: (Boolean) -> Unit,
    onProfile: () -> Unit,
    privacyUrl: String = "",
    reportPortfolios: List<Pair<Long, String>> = emptyList(),
    loadReport: (suspend (format: String, portfolioId: Long?) -> ReportDto)? = null,
    tokens: List<Pair<Long, String>> = emptyList(),
    onForgetToken: (Long) -> Unit = {},
) {
    val colors = InvestTheme.colors
    val displayName = user.name.ifBlank { user.email }
    ScreenColumn {
        Title(tr("Настройки"))
        Card(Modifier.clickable(onClickLabel = tr("Профиль"), onClick = onProfile)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(displayName, 44.dp)
                Column(Modifier.weight(1f)) {
                    Text(displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The email line appears only when both fields are filled in. When the name is
                    // blank, the email is already the title and is not shown a second time.
                    if (user.name.isNotBlank() && user.email.isNotBlank()) {
                        Text(
                            user.email,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Has no content description. The card's onClickLabel already names the action for
                // accessibility.
                Icon(InvestIcons.chevronRight, null, tint = colors.muted)
            }
        }
        Card {
            // The whole row is the click target, with switch semantics and a minimum height of
            // 48dp. The Switch below gets a null onCheckedChange, so it only draws the state and a
            // tap is handled once, by the row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(selected = dark, role = Role.Switch, onClick = { onDarkChange(!dark) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("Тёмная тема"), modifier = Modifier.weight(1f))
                Switch(checked = dark, onCheckedChange = null)
            }
            // Same pattern as the theme row. The caller must feed the toggled animations value
            // back in.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(selected = animations, role = Role.Switch, onClick = { onAnimations(!animations) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("Анимации"), modifier = Modifier.weight(1f))
                Switch(checked = animations, onCheckedChange = null)
            }
        }
        // The whole token card is left out when there are no tokens.
        if (tokens.isNotEmpty()) {
            Card {
                Text(tr("Токены брокеров"), fontWeight = FontWeight.SemiBold)
                Text(
                    tr("Токен хранится на сервере в зашифрованном виде, приложению он не отдаётся."),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
                // Each pair is an id and a label, and only the id reaches onForgetToken. The row
                // stays on screen until the caller removes that pair from tokens.
                tokens.forEach { (id, label) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, modifier = Modifier.weight(1f))
                        TextButton(onClick = { onForgetToken(id) }) {
                            Text(tr("Забыть"), color = colors.down)
                        }
                    }
                }
            }
        }
        // Напоминания об окончании вкладов (локальные уведомления)
        RemindersCard()
        // The report card needs both a loader and at least one portfolio; if either is missing,
        // the card is skipped.
        if (loadReport != null && reportPortfolios.isNotEmpty()) {
            ReportCard(reportPortfolios, loadReport)
        }
        if (privacyUrl.isNotEmpty()) {
            val uriHandler = LocalUriHandler.current
            // runCatching drops any exception thrown by openUri, so a link that cannot be opened
            // leaves the screen unchanged instead of crashing it.
            Card(Modifier.clickable { runCatching { uriHandler.openUri(privacyUrl) } }) {
                Row(Modifier.fillMaxWidth().heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Политика конфиденциальности"), modifier = Modifier.weight(1f))
                    Icon(InvestIcons.chevronRight, null, tint = colors.muted)
                }
            }
        }
        Card {
            Text(tr("Язык"), fontWeight = FontWeight.SemiBold)
            // selectableGroup presents the rows to accessibility services as one radio set. Each
            // row carries the radio role and the click, while each RadioButton has a null onClick
            // and only draws the state.
            Column(Modifier.selectableGroup()) {
                LANGUAGES.forEach { (code, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = language == code,
                                role = Role.RadioButton,
                                onClick = { onLanguage(code) },
                            ),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = language == code, onClick = null)
                        // Only the empty-code entry is translated. The language names keep their
                        // own spelling whatever the current language is.
                        Text(if (code.isEmpty()) tr(label) else label)
                    }
                }
            }
        }
    }
}

/** Переключатель напоминаний о закрытии вкладов (локальные уведомления). */
@Composable
private fun RemindersCard() {
    val context = LocalContext.current
    // remember reads the stored flag once, on first composition. A change made elsewhere does not
    // refresh this value while the card stays composed.
    var enabled by remember { mutableStateOf(DepositReminders.enabled(context)) }
    // Если разрешение на уведомления не дали, напоминания выключаются
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            // On refusal, both the local state and the stored flag go back to off. This undoes the
            // early turn-on written by the click handler.
            enabled = false
            DepositReminders.setEnabled(context, false)
        }
    }
    Card {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .selectable(
                    selected = enabled,
                    role = Role.Switch,
                    onClick = {
                        enabled = !enabled
                        DepositReminders.setEnabled(context, enabled)
                        if (enabled && DepositReminders.needsPermission(context)) {
                            // Permission is requested only when the flag has just been turned on
                            // and needsPermission reports that it is required. The flag is already
                            // saved as on before the answer arrives. Turning the flag off never
                            // asks for permission.
                            launcher.launch(DepositReminders.PERMISSION)
                        }
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(tr("Напоминать о закрытии вкладов"))
                Text(
                    tr("Уведомление утром в день окончания вклада, около 10:00"),
                    style = MaterialTheme.typography.bodySmall,
                    color = InvestTheme.colors.muted,
                )
            }
            // Display-only switch; the row's selectable handles the tap.
            Switch(checked = enabled, onCheckedChange = null)
        }
    }
}

/** Профиль во всю ширину: крупная аватарка, имя, почта, выход и удаление аккаунта. */
@Composable
fun ProfileScreen(
    user: UserDto,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    val colors = InvestTheme.colors
    // Same name-or-email fallback as the settings card, so both screens show the same identity.
    val displayName = user.name.ifBlank { user.email }
    ScreenColumn {
        Title(tr("Профиль"), onBack = onBack)
        Card {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Avatar(displayName, 72.dp)
                Text(displayName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                // The email is shown as a second line only when a real name is in the title.
                if (user.name.isNotBlank() && user.email.isNotBlank()) {
                    Text(user.email, color = colors.muted)
                }
            }
        }
        // onLogout runs directly on tap; this composable adds no confirmation.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            Text(tr("Выйти из аккаунта"))
        }
        HorizontalDivider(color = colors.grid)
        // onDeleteAccount also fires on the first tap. Any confirmation step is up to the caller.
        OutlinedButton(
            onClick = onDeleteAccount,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            // The down color marks this button apart from the logout button above the divider.
            Text(tr("Удалить аккаунт…"), color = colors.down)
        }
    }
}
