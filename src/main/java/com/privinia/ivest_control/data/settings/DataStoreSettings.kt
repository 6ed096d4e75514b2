/*
 * Persists AppSettings in a Preferences DataStore file named "invest_settings", exposing reads as
 * a Flow and writes as a read-modify-write step. update reads the stored preferences through read,
 * applies the caller's transform and writes every field back inside one edit call, so the
 * transform sees the latest stored state and all keys change together. read maps each missing key
 * to the same default AppSettings declares. The key names are kept in the private companion
 * object.
 */
package com.privinia.ivest_control.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore instance per process for this file name, which DataStore
 * requires, since two instances on the same file are not allowed.
 */
private val Context.investSettings: DataStore<Preferences> by preferencesDataStore(name = "invest_settings")

/**
 * Персист настроек в Preferences DataStore. Чтения — Flow, запись — suspend через единый transform.
 */
class DataStoreSettings(context: Context) : SettingsStore {

    // Uses the application context, so the store is bound to the process rather than to the
    // component that passed the context in.
    private val store = context.applicationContext.investSettings

    // A read IOException becomes empty preferences, so collectors get all defaults instead of a
    // failed flow; any other exception is rethrown.
    override val settings: Flow<AppSettings> = store.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { read(it) }

    override suspend fun update(transform: (AppSettings) -> AppSettings) {
        // edit serializes writes, so concurrent update calls each see the previous result; if
        // transform throws, nothing is committed.
        store.edit { p ->
            val n = transform(read(p))
            p[SERVER_ENV] = n.serverEnv.key
            p[SERVER_URL_DEV] = n.serverUrlDev
            p[SERVER_URL_PROD] = n.serverUrlProd
            p[LAST_EMAIL] = n.lastEmail
            p[THEME] = n.theme.key
            p[HIDE_MONEY] = n.hideMoney
            // last_screen is never read; removing it on every write clears any old value at the
            // first update.
            p.remove(LAST_SCREEN)
            p[POSITIONS_SORT] = n.positionsSort
            // Map храним как набор строк 'ключ=значение'.
            p[PORTFOLIO_COLORS] = n.portfolioColors.map { (k, v) -> "$k=$v" }.toSet()
            p[CALENDAR_FILTERS] = n.calendarFilters
            p[LANGUAGE] = n.language
            p[DISPLAY_CURRENCY] = n.displayCurrency
            p.remove(DEPOSIT_ORDER) // устар. ключ
            p[PAID_MARKS] = n.paidMarks
            p[CANCELED_MARKS] = n.canceledMarks
            p[ANIMATIONS] = n.animations
            p[DEPOSIT_SORT] = n.depositSort
        }
    }

    // Builds a full AppSettings from whatever keys exist; absent keys take defaults, e.g. no theme
    // key gives SYSTEM.
    private fun read(p: Preferences): AppSettings = AppSettings(
        serverEnv = ServerEnv.fromKey(p[SERVER_ENV]),
        serverUrlDev = p[SERVER_URL_DEV] ?: "",
        serverUrlProd = p[SERVER_URL_PROD] ?: "",
        lastEmail = p[LAST_EMAIL] ?: "",
        theme = ThemeMode.fromKey(p[THEME]),
        hideMoney = p[HIDE_MONEY] ?: false,
        positionsSort = p[POSITIONS_SORT] ?: "",
        // 'ключ=значение' → пары; записи без ключа пропускаем.
        portfolioColors = (p[PORTFOLIO_COLORS] ?: emptySet()).mapNotNull { entry ->
            val i = entry.lastIndexOf('=')
            // Splits at the last '=', so keys may contain '=' but values may not: "a=b=c" gives
            // "a=b"→"c", while "=x" (i=0) and "abc" (i=-1) are dropped.
            if (i <= 0) null else entry.substring(0, i) to entry.substring(i + 1)
        }.toMap(),
        calendarFilters = p[CALENDAR_FILTERS] ?: "",
        language = p[LANGUAGE] ?: "",
        displayCurrency = p[DISPLAY_CURRENCY] ?: "RUB",
        paidMarks = p[PAID_MARKS] ?: emptySet(),
        canceledMarks = p[CANCELED_MARKS] ?: emptySet(),
        animations = p[ANIMATIONS] ?: true,
        depositSort = p[DEPOSIT_SORT] ?: "",
    )

    // The strings are the on-disk key names; renaming one makes previously stored values
    // unreadable.
    private companion object {
        val HIDE_MONEY = booleanPreferencesKey("hide_money")
        val LAST_SCREEN = stringPreferencesKey("last_screen")
        val POSITIONS_SORT = stringPreferencesKey("positions_sort")
        val PORTFOLIO_COLORS = stringSetPreferencesKey("portfolio_colors")
        val CALENDAR_FILTERS = stringPreferencesKey("calendar_filters")
        val SERVER_ENV = stringPreferencesKey("server_env")
        val SERVER_URL_DEV = stringPreferencesKey("server_url_dev")
        val SERVER_URL_PROD = stringPreferencesKey("server_url_prod")
        val LAST_EMAIL = stringPreferencesKey("last_email")
        val THEME = stringPreferencesKey("theme")
        val LANGUAGE = stringPreferencesKey("language")
        val DISPLAY_CURRENCY = stringPreferencesKey("display_currency")
        val DEPOSIT_ORDER = stringSetPreferencesKey("deposit_order") // legacy-ключ (пишем только его очистку)
        val PAID_MARKS = stringSetPreferencesKey("calendar_paid_marks")
        val CANCELED_MARKS = stringSetPreferencesKey("calendar_canceled_marks")
        val ANIMATIONS = booleanPreferencesKey("animations")
        val DEPOSIT_SORT = stringPreferencesKey("deposit_sort")
    }
}
