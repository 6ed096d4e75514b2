/*
 * Holds the login screen's label and placeholder content as top-level @Composable lambdas, each of
 * which renders a single material3 Text. Each val is created once and shared, so passing it to a
 * slot gives Compose the same lambda instance on every recomposition rather than a new one.
 * Lambdas with a RowScope receiver fit row-content slots such as button content, and those without
 * one fit plain slot parameters. Most texts go through tr with a Russian source string.
 */
package com.privinia.ivest_control.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Кэш лямбд для @Composable-аргументов LoginScreen.

internal val loginButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Войти")) }

/**
 * Because of the RowScope receiver, this lambda can only be passed where the content type is
 * RowScope.() -> Unit, as with Material3 Button content.
 */
internal val resendEmailButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Отправить письмо подтверждения ещё раз")) }

internal val createAccountButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Создать аккаунт")) }

internal val forgotPasswordButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Забыли пароль?")) }

internal val nameLabel: @Composable () -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Имя")) }

internal val optionalLabel: @Composable () -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("необязательно")) }

internal val registerButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Зарегистрироваться")) }

internal val privacyPolicyButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Политика конфиденциальности")) }

internal val alreadyHaveAccountButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("← Уже есть аккаунт — войти")) }

internal val sendLinkButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Отправить ссылку")) }

internal val backToLoginButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("← Назад ко входу")) }

/**
 * This is a fixed literal that is not passed through tr, so it shows the same text whatever tr
 * returns for the other labels.
 */
internal val emailLabel: @Composable () -> Unit = { androidx.compose.material3.Text("Email") }

internal val emailPlaceholder: @Composable () -> Unit = { androidx.compose.material3.Text("you@example.com") }

internal val addressPlaceholder: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Адрес…")) }

/**
 * Like the email texts, OK is a literal that bypasses tr.
 */
internal val okButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("OK") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(com.privinia.ivest_control.domain.i18n.tr("Отмена")) }
