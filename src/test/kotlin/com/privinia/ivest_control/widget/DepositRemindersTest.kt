/*
 * Verifies that the running app schedules an alarm for a deposit's closing day, that firing it
 * posts a notification, and that the alarm returns after a boot broadcast. armedByTheApp seeds a
 * deposit closing in five days, launches the app, waits until AlarmManager's shadow holds an
 * alarm, and only then runs each test's checks. waitFor pumps frames until a condition holds,
 * since scheduling and posting happen asynchronously.
 */
package com.privinia.ivest_control.widget

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.data.dto.DepositRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.time.LocalDate
import java.time.ZoneId

/** Deposit reminders armed by the running app, fired by AlarmManager, re-armed after a reboot. */
@RunWith(AndroidJUnit4::class)
class DepositRemindersTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private val app get() = AppHarness.app
    /**
     * A getter, so every use reads the current AlarmManager shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val closes = LocalDate.now().plusDays(5)
    /**
     * Ten in the morning of the closing day in the system zone, as epoch milliseconds.
     */
    private val tenOClock get() = closes.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    /** After login with a deposit closing in five days, the app arms its reminder. */
    private fun armedByTheApp(then: () -> Unit) {
        AppHarness.signedIn(server)
        runBlocking {
            val s = app.container.session
            val bank = s.createPortfolio("Банк", "bank", null, "broker")
            s.addDeposit(bank.id, DepositRequest("Копилка", 50_000.0, rate = 15.0,
                opened = LocalDate.now().minusDays(60).toString(), closes = closes.toString()))
        }
        AppHarness.launch().use {
            compose.waitForText("Копилка")
            waitFor("alarm armed") { alarms.scheduledAlarms.isNotEmpty() }
            then()
        }
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        // Checks up to 600 times with a frame between tries, returning on the first success, and
        // fails naming what never happened.
        repeat(600) { if (check()) return; AppHarness.frames() }
        throw AssertionError("Never: $what")
    }

    @Test
    fun loginArmsAnAlarmAtTenOnTheClosingDay() = armedByTheApp {
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(tenOClock, alarm.triggerAtMs)
        // RTC_WAKEUP means the trigger time is wall-clock time and the alarm wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    }

    @Test
    fun firedAlarmShowsTheNotificationWhichOpensTheApp() = armedByTheApp {
        // The permission is granted before firing so the notification may be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notification posted") { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("Сегодня закрывается вклад", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertTrue(n.extras.getString(NotificationCompat.EXTRA_TEXT)!!.startsWith("«Копилка» в «Банк»"))
        assertEquals("deposits", n.channelId)
        val open = shadowOf(n.contentIntent)
        assertTrue(open.isActivityIntent)
        // Tapping the notification must start MainActivity.
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
    }

    @Test
    fun bootCompletedArmsTheAlarmAgain() = armedByTheApp {
        // A reboot drops every armed alarm.
        val am = app.getSystemService(AlarmManager::class.java)!!
        // Each alarm is cancelled through its PendingIntent, leaving none scheduled, as after a
        // reboot.
        alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Limited to the app's package, so only its own receiver gets the boot broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("alarm re-armed") { alarms.scheduledAlarms.isNotEmpty() }
        // The re-armed alarm keeps the same trigger: ten o'clock on the closing day.
        assertEquals(tenOClock, alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun switchingOffOrLoggingOutCancels() = armedByTheApp {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val switch = compose.settingsItem("Напоминать о закрытии вкладов")
        switch.performClick()
        // Turning the switch off cancels the alarm; turning it on again schedules it anew.
        waitFor("off cancels") { alarms.scheduledAlarms.isEmpty() }
        switch.performClick()
        waitFor("on re-arms") { alarms.scheduledAlarms.isNotEmpty() }

        compose.logOut()
        // After logging out no alarm is left.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
