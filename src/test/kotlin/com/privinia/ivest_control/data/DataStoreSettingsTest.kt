/*
 * Round-trips a fully populated AppSettings through DataStoreSettings. One instance writes it with
 * update, and a second instance on the same application context reads it with current. The two
 * values must be equal field for field.
 */
package com.privinia.ivest_control.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.data.settings.AppSettings
import com.privinia.ivest_control.data.settings.DataStoreSettings
import com.privinia.ivest_control.data.settings.ServerEnv
import com.privinia.ivest_control.data.settings.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataStoreSettingsTest {
    @Test
    fun everyFieldIsSavedAndReadBack() = runBlocking {
        // Every field differs from its default.
        val all = AppSettings(
            serverEnv = ServerEnv.DEV, serverUrlDev = "https://dev.example", serverUrlProd = "https://prod.example",
            lastEmail = "user@example.com", theme = ThemeMode.DARK, hideMoney = true, positionsSort = "value:desc",
            portfolioColors = mapOf("Мой=портфель" to "teal"), calendarFilters = "coupon", language = "en",
            displayCurrency = "USD", paidMarks = setOf("a"), canceledMarks = setOf("b"), animations = false,
            depositSort = "rate",
        )
        // update stores what its lambda returns, so returning all replaces every field at once.
        // The map key holding "=" and both mark sets must come back unchanged too.
        DataStoreSettings(ApplicationProvider.getApplicationContext()).update { all }
        // Read through a new instance, as after a restart of the app.
        assertEquals(all, DataStoreSettings(ApplicationProvider.getApplicationContext()).current())
    }
}
