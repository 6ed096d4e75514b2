package com.privinia.ivest_control.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Top-level delegate keeps one DataStore per process for this file name. A second instance on the
 * same file fails.
 */
private val Context.investSettings: DataStore<Preferences> by preferencesDataStore(name = "invest_settings")
