/*
 * Renders the sign-in flow as one composable driven by a single LoginUiState collected from
 * LoginViewModel. state.page picks one of three form bodies, and every edit or press is forwarded
 * to a view-model method rather than held here. The only local state is each password field's
 * show/hide flag. Around the page body sit a shared status line, an optional server selector and a
 * server-address dialog, and most controls are disabled while state.busy is true. Success leaves
 * the screen through onLoggedIn once state.loggedIn becomes non-null.
 */
package com.privinia.ivest_control.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.settings.ServerEnv
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.AnimatedLogo
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.components.SecureScreen
import com.privinia.ivest_control.ui.theme.InvestTheme

/**
 * Экран входа: вход, регистрация, восстановление пароля по email, повторная отправка письма и выбор сервера.
 */
@Composable
fun LoginScreen(
    vm: LoginViewModel,
    onLoggedIn: (UserDto) -> Unit,
) {
    SecureScreen()

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on state.loggedIn, the effect reruns only when that value changes, not on every
    // recomposition. A null value does nothing, and a given user is handed to onLoggedIn once per
    // change while the screen stays in composition.
    LaunchedEffect(state.loggedIn) {
        state.loggedIn?.let(onLoggedIn)
    }
    // Back is intercepted only on the register and forgot pages and returns to LOGIN. On LOGIN the
    // handler is disabled, so back passes to whatever sits outside this screen.
    BackHandler(enabled = state.page != LoginPage.LOGIN) {
        vm.showPage(LoginPage.LOGIN)
    }

    val colors = InvestTheme.colors
    Surface(modifier = Modifier.fillMaxSize(), color = colors.bg, contentColor = colors.text) {
        // safeDrawingPadding keeps content clear of system bars and cutouts. imePadding shrinks
        // the box while the keyboard is open, so the centred column is re-centred in the space
        // that is left.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Applying widthIn before fillMaxWidth caps the form width: on an 800dp-wide screen
            // the column is 440dp and centred, while on a 360dp phone it fills all 360dp.
            // verticalScroll keeps every field reachable once imePadding leaves too little height.
            Column(
                modifier = Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AnimatedLogo(modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp))
                Text(state.page.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)

                // All three page bodies read the same state and model; they differ only in which
                // fields and actions they show.
                when (state.page) {
                    LoginPage.LOGIN -> LoginPageContent(state, vm)
                    LoginPage.REGISTER -> RegisterPageContent(state, vm)
                    LoginPage.FORGOT -> ForgotPageContent(state, vm)
                }

                // The status line is drawn only for a non-empty message. Its colour follows
                // messageTone, and MUTED text keeps the inherited weight (null) while the other
                // tones are semibold.
                if (state.message.isNotEmpty()) {
                    Text(
                        tr(state.message),
                        color = when (state.messageTone) {
                            Tone.UP -> colors.up
                            Tone.DOWN -> colors.down
                            Tone.WARN -> colors.warn
                            Tone.MUTED -> colors.muted
                        },
                        fontWeight = if (state.messageTone == Tone.MUTED) null else FontWeight.SemiBold,
                    )
                }

                // With the column's 12dp spacing on both sides of this spacer, the server block
                // sits 12 + 24 + 12 = 48dp below the content above it.
                Spacer(Modifier.height(24.dp))
                if (state.serverChoice) ServerBlock(state, vm)
            }
        }
    }

    // The dialog is placed outside the Surface and appears whenever urlDialog is non-null. Closing
    // and saving go through the model, which is expected to clear urlDialog.
    state.urlDialog?.let { UrlDialogView(it, vm) }
}

@Composable
private fun LoginPageContent(state: LoginUiState, model: LoginViewModel) {
    // With the default Username+EmailAddress content type and no onDone, the keyboard shows Next
    // and moves on to the password field.
    EmailField(state.loginEmail, model::onLoginEmail, state.busy)
    PasswordField(
        label = tr("Пароль"),
        value = state.loginPassword,
        onChange = model::onLoginPassword,
        busy = state.busy,
        type = ContentType.Password,
        onDone = model::login,
    )

    // The email needs at least one non-whitespace character, but the password only needs to be
    // non-empty. For example, a password of three spaces enables the button, while an email of
    // three spaces does not.
    Button(
        onClick = model::login,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy && state.loginEmail.isNotBlank() && state.loginPassword.isNotEmpty(),
    ) { Text(tr("Войти")) }

    // The resend action appears only while the view model sets showResend.
    if (state.showResend) {
        TextButton(onClick = model::resendVerification, enabled = !state.busy, content = resendEmailButtonLabel)
    }

    // SpaceBetween pushes the two links to opposite edges, and Top alignment keeps them level if
    // one label wraps onto two lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = { model.showPage(LoginPage.REGISTER) }) {
            Text(tr("Зарегистрироваться"))
        }
        TextButton(onClick = { model.showPage(LoginPage.FORGOT) }) {
            Text(tr("Забыли пароль?"))
        }
    }
}

@Composable
private fun RegisterPageContent(state: LoginUiState, model: LoginViewModel) {
    // The name field sets no onDone, so the keyboard shows Next. It is not part of the register
    // button's enabled check below.
    OutlinedTextField(
        value = state.regName,
        onValueChange = model::onRegName,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentType = ContentType.PersonFullName },
        enabled = !state.busy,
        label = { Text(tr("Имя")) },
        placeholder = optionalLabel,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next,
        ),
        singleLine = true,
    )

    // Unlike the login page's Username type, this tags the field as a new account's username and
    // email for autofill.
    EmailField(
        state.regEmail,
        model::onRegEmail,
        state.busy,
        type = ContentType.NewUsername + ContentType.EmailAddress,
    )

    // Both registration password fields carry NewPassword. Only the second passes onDone, so this
    // one shows Next and the second shows Done.
    PasswordField(
        label = tr("Пароль"),
        value = state.regPassword,
        onChange = model::onRegPassword,
        busy = state.busy,
        type = ContentType.NewPassword,
    )

    PasswordField(
        label = tr("Ещё раз"),
        value = state.regPassword2,
        onChange = model::onRegPassword2,
        busy = state.busy,
        type = ContentType.NewPassword,
        onDone = model::register,
    )

    // state.rules has its prefix and trailing period removed, and the inner part is passed on its
    // own into the template. removePrefix and removeSuffix leave the text unchanged when the
    // prefix or period is absent, so such a rules string is inserted whole.
    Text(
        tr("Пароль: {0}.", tr(state.rules.removePrefix("Пароль: ").removeSuffix("."))),
        color = InvestTheme.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )

    // The name is optional here. Only email and both passwords gate the button, and whether the
    // two passwords match is not checked in this view.
    Button(
        onClick = model::register,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy && state.regEmail.isNotBlank() && state.regPassword.isNotEmpty() && state.regPassword2.isNotEmpty(),
    ) { Text(tr("Зарегистрироваться")) }

    Text(
        tr("Регистрируясь, вы соглашаетесь на обработку персональных данных по политике конфиденциальности."),
        color = InvestTheme.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // LocalUriHandler is a CompositionLocal, so it is read here in composable scope; it cannot be
    // read inside the onClick lambda.
    val uriHandler = LocalUriHandler.current
    // Any exception from openUri is caught and dropped, so a link that cannot be opened leaves the
    // screen unchanged.
    TextButton(onClick = {
        runCatching { uriHandler.openUri(privacyUrl(state.serverUrl)) }
    }, content = privacyPolicyButtonLabel)

    TextButton(onClick = { model.showPage(LoginPage.LOGIN) }, content = alreadyHaveAccountButtonLabel)
}

/** URL политики конфиденциальности сервера. */
fun privacyUrl(serverUrl: String): String = serverUrl.trimEnd('/') + "/privacy"

@Composable
private fun ForgotPageContent(state: LoginUiState, model: LoginViewModel) {
    Text(
        tr("Пришлём на почту ссылку для нового пароля. Ссылка действует 1 час."),
        color = InvestTheme.colors.muted,
    )

    // Passing onDone gives this field a Done key that sends the reset request directly from the
    // keyboard.
    EmailField(
        state.forgotEmail,
        model::onForgotEmail,
        state.busy,
        onDone = model::forgotPassword,
    )

    // Only a non-blank email is needed to send the link.
    Button(
        onClick = model::forgotPassword,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy && state.forgotEmail.isNotBlank(),
    ) { Text(tr("Отправить ссылку")) }

    // This leads to the same LOGIN page as the system back gesture handled above.
    TextButton(onClick = { model.showPage(LoginPage.LOGIN) }) { Text(tr("Назад")) }
}

/**
 * The IME action comes from whether onDone is supplied: Done when it is, Next otherwise.
 * Autocorrect is off so addresses are not altered while typing.
 */
@Composable
private fun EmailField(
    value: String,
    onChange: (String) -> Unit,
    busy: Boolean,
    type: ContentType = ContentType.Username + ContentType.EmailAddress,
    onDone: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentType = type },
        enabled = !busy,
        label = emailLabel,
        placeholder = emailPlaceholder,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
    )
}

@Composable
private fun PasswordField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    busy: Boolean,
    type: ContentType,
    onDone: (() -> Unit)? = null,
) {
    // The flag is remembered per field position in composition, so each registration password has
    // its own toggle. It resets to hidden when the field leaves composition, for example after
    // switching pages.
    var show by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentType = type },
        enabled = !busy,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { show = !show }) {
                // The icon shows the action a tap will perform: eyeOff while the text is visible,
                // eye while it is masked.
                Icon(
                    imageVector = if (show) InvestIcons.eyeOff else InvestIcons.eye,
                    contentDescription = if (show) tr("Скрыть пароль") else tr("Показать пароль"),
                )
            }
        },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
    )
}

/**
 * The header text is the toggle for expanding the selector. heightIn(min = 48.dp) gives it a
 * full-size touch target, and taps are ignored while busy.
 */
@Composable
private fun ServerBlock(state: LoginUiState, model: LoginViewModel) {
    // Заголовок-кнопка раскрывает выбор сервера.
    Text(
        tr("Сервер: {0}", state.serverEnv.title),
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(enabled = !state.busy) { model.toggleServerBlock() }
            .padding(vertical = 6.dp),
        color = InvestTheme.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )

    if (state.serverExpanded) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Сервер"), color = InvestTheme.colors.muted)
            // weight(1f) lets the segmented row take whatever width remains after the label and
            // the edit button.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                // The index and total count are passed to itemShape so only the first and last
                // segments get rounded outer corners. With three entries, for example, index 0 is
                // rounded at the start, index 2 at the end, and index 1 is square.
                ServerEnv.entries.forEachIndexed { index, env ->
                    SegmentedButton(
                        selected = state.serverEnv == env,
                        onClick = { model.setEnv(env) },
                        shape = SegmentedButtonDefaults.itemShape(index, ServerEnv.entries.size),
                        enabled = !state.busy,
                    ) { Text(env.title) }
                }
            }
            // Editing the address opens the dialog through the model instead of local state, so
            // the dialog survives recomposition as part of LoginUiState.
            TextButton(onClick = model::openUrlDialog, enabled = !state.busy) {
                Text(tr("Изменить"))
            }
        }
        // The resolved address is shown under the selector so the actual endpoint for the chosen
        // environment is visible.
        Text(state.serverUrl, color = InvestTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun UrlDialogView(dialog: UrlDialog, model: LoginViewModel) {
    // A tap outside the dialog, back, and Cancel all call closeUrlDialog; only the confirm button
    // calls saveUrlDialog.
    AlertDialog(
        onDismissRequest = model::closeUrlDialog,
        confirmButton = {
            TextButton(onClick = model::saveUrlDialog) { Text(tr("Сохранить")) }
        },
        dismissButton = {
            TextButton(onClick = model::closeUrlDialog) { Text(tr("Отмена")) }
        },
        title = { Text(tr("Адрес сервера {0}", dialog.env.title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    tr("Адрес сервера {0} (пусто — стандартный {1}):", dialog.env.title, dialog.env.defaultUrl),
                )
                // The text is bound to dialog.text and each edit goes to onUrlDialogText, so the
                // typed value lives in view-model state. This view does not interpret empty input;
                // it only passes the text on.
                OutlinedTextField(
                    value = dialog.text,
                    onValueChange = model::onUrlDialogText,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                    ),
                    singleLine = true,
                )
            }
        },
    )
}
