/*
 * Top-level composable lambdas held as single values: three with empty bodies and one that draws
 * the back icon.
 */
package com.privinia.ivest_control.ui.portfolio

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons

private val stubLambda1: @Composable () -> Unit = {}

private val stubLambda2: @Composable () -> Unit = {}

private val backButtonIcon: @Composable () -> Unit = { Icon(InvestIcons.back, tr("Назад")) }

private val stubLambda3: @Composable () -> Unit = { }
