package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.settings.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Поток значения настройки «Скрыть суммы» из [AppSettings].
 */
fun Flow<AppSettings>.hideMoneyFlow(): Flow<Boolean> =
    map { it.hideMoney }
