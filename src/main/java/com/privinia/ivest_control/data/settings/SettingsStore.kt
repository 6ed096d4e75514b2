/*
 * Contract for settings storage: a stream of snapshots, transform-based updates, and current()
 * taking the first emitted snapshot.
 */
package com.privinia.ivest_control.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Интерфейс хранилища настроек. */
interface SettingsStore {
    val settings: Flow<AppSettings>
    suspend fun update(transform: (AppSettings) -> AppSettings)
    suspend fun current(): AppSettings = settings.first()
}
