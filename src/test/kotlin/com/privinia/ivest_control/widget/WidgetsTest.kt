package com.privinia.ivest_control.widget

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.R
import com.privinia.ivest_control.data.dto.DepositRequest
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.ui.main.LaunchRequests
import com.privinia.ivest_control.ui.main.MainViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServer
import java.io.File
import java.time.LocalDate

/** Settings tab: the item with [text], scrolled into view. */
internal fun ComposeTestRule.settingsItem(text: String): SemanticsNodeInteraction {
    // Requiring a click action as well as the text picks the tab, not some other node labelled
    // "Настройки"; "Тёмная тема" shows that the Settings list has been composed before scrolling.
    onNode(hasText("Настройки") and hasClickAction()).performClick()
    waitForText("Тёмная тема")
    // The scrollable node holding a "Настройки" text is scrolled until [text] is composed, so
    // items below the fold can be found; onNodeWithText fails if the text is on more than one
    // node.
    onNode(hasScrollAction() and hasAnyDescendant(hasText("Настройки"))).performScrollToNode(hasText(text))
    return onNodeWithText(text)
}

/** Logs out through Settings, the profile and its confirmation, back to the login page. */
internal fun ComposeTestRule.logOut() {
    onNode(hasText("Настройки") and hasClickAction()).performClick()
    waitForText(AppHarness.EMAIL)
    // The account row is found by the signed-in email, and each waitForText keeps the next tap
    // from hitting a screen that isn't shown yet.
    onNodeWithText(AppHarness.EMAIL).performClick()
    waitForText("Профиль")
    onNodeWithText("Выйти из аккаунта").performClick()
    waitForText("Выйти из аккаунта на этом устройстве?")
    // The match is exact by default, so it hits the dialog's button and not the "Выйти из
    // аккаунта" entry.
    onNodeWithText("Выйти").performClick()
    waitForText("Войти")
}

/** The three home-screen widgets placed on Robolectric's AppWidgetManager, fed by the running app. */
@RunWith(AndroidJUnit4::class)
class WidgetsTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Replaced in start before each test and closed in stop after it.
     */
    private lateinit var server: StandInServer
    private val app get() = AppHarness.app
    /**
     * A getter, so each use goes through AppWidgetManager.getInstance for the current app.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before fun start() {
        server = StandInServer.start()
        // Each update applies its RemoteViews afresh into a new view, as a host does.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
    }
    @After fun stop() = server.close()

    /** A signed-in user with a share portfolio and a bank deposit paying out in ten days. */
    private fun user() {
        // Must come first: the session used below belongs to the signed-in user.
        AppHarness.signedIn(server)
        runBlocking {
            val s = app.container.session
            val shares = s.createPortfolio("Акции", "manual", null, "broker")
            s.addTrade(shares.id, TradeRequest(LocalDate.now().minusDays(20).toString(), "buy", "SBER", 10.0, 250.0))
            val bank = s.createPortfolio("Банк", "bank", null, "broker")
            // Opened 30 days ago, so the deposit is already running; the payout tests check only
            // its name and the "+…₽" form of its rows.
            s.addDeposit(bank.id, DepositRequest("Копилка", 100_000.0, rate = 12.0,
                opened = LocalDate.now().minusDays(30).toString(), closes = LocalDate.now().plusDays(10).toString()))
        }
    }

    /** Places a widget 200 dp tall, room for several rows. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int) = widgets.createWidget(provider, layout).also {
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(it, android.os.Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200) })
    }
    /**
     * Because each update recreates the view, callers fetch it again after every change instead of
     * keeping an old View.
     */
    private fun view(id: Int): View = widgets.getViewFor(id)
    /**
     * The !! makes a missing view id fail the test at once.
     */
    private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)!!.text.toString()
    /**
     * One entry per child of widget_rows, in layout order, so list equality also checks row order,
     * for example ["Акции", "Банк"].
     */
    private fun rows(id: Int, cell: Int) = view(id).findViewById<ViewGroup>(R.id.widget_rows)!!.let { g ->
        (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(cell)!!.text.toString() }
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        // The check runs before the first frame, so a condition that already holds returns at
        // once; after 600 failed checks the test fails with [what] in the message.
        repeat(600) { if (check()) return; AppHarness.frames() }
        throw AssertionError("Never: $what")
    }

    /** Runs the refresh job the app put on JobScheduler, as the system would. */
    private fun runRefreshJob() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // single() fails on zero or on several pending jobs. The cancel clears the queue, so the
        // next refresh's waitFor sees only a newly scheduled job.
        val job = scheduler.allPendingJobs.single()
        scheduler.cancel(job.id)
        // The parameters carry only the job's id and extras; every other argument is null, zero or
        // false.
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
        val service = Robolectric.buildService(WidgetRefreshJob::class.java).create().get()
        // onStartJob must return true, meaning the work goes on after it returns; the shadow's
        // isJobFinished then marks when it has ended.
        assertTrue(service.onStartJob(params))
        waitFor("refresh job finished") { shadowOf(service).isJobFinished }
    }

    /** Taps the widget's refresh button and lets the job run. */
    private fun refresh(id: Int) {
        // The tap schedules the job; the footer must already read "Обновляю…" before the job runs.
        view(id).findViewById<View>(R.id.widget_refresh)!!.performClick()
        waitFor("refresh scheduled") { app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.isNotEmpty() }
        assertEquals("Обновляю…", text(id, R.id.widget_footer))
        runRefreshJob()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real drawing for the PNG
    fun overviewFillsAllThreeWidgets() {
        user()
        val portfolio = place(PortfolioWidgetProvider::class.java, R.layout.widget_portfolio)
        val analytics = place(AnalyticsWidgetProvider::class.java, R.layout.widget_analytics)
        val payouts = place(PayoutsWidgetProvider::class.java, R.layout.widget_payouts)
        AppHarness.launch().use {
            compose.waitForText("Копилка")
            // A visible widget_body is the sign that the portfolio widget has received data.
            waitFor("portfolio widget filled") { view(portfolio).findViewById<View>(R.id.widget_body)!!.visibility == View.VISIBLE }
            assertTrue(text(portfolio, R.id.widget_total).endsWith("₽"))
            assertTrue(text(portfolio, R.id.widget_day).isNotEmpty() && text(portfolio, R.id.widget_pl).isNotEmpty())
            assertEquals(listOf("Акции", "Банк"), rows(portfolio, R.id.row_name))
            assertTrue(rows(portfolio, R.id.row_value).all { it.endsWith("₽") })

            // Rows here are asset classes, not portfolios: the deposit counts as "Вклады" and
            // comes first.
            assertEquals(listOf("Вклады", "Акции"), rows(analytics, R.id.row_name))
            // Each share is digits, a comma and exactly one decimal digit: "97,6%" passes, "97%"
            // does not.
            assertTrue(rows(analytics, R.id.row_value).all { it.matches(Regex("\\d+,\\d%")) })
            assertNotNull(view(analytics).findViewById<ImageView>(R.id.widget_donut)!!.drawable)

            // The first overview finds no payouts yet and puts a calendar refresh on JobScheduler.
            assertEquals("Обновляю…", text(payouts, R.id.widget_message))
            // Once the job has run, the deposit shows up as the first payout row.
            runRefreshJob()
            assertEquals("Копилка", rows(payouts, R.id.row_name).first())
            assertTrue(rows(payouts, R.id.row_value).all { it.startsWith("+") && it.endsWith("₽") })

            val v = view(portfolio)
            // Width is fixed at 800 px and height is left to the content, so the bitmap gets the
            // widget's natural height.
            v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            val png = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(png))
            // The PNG goes to the temp directory for viewing; nothing checks its contents.
            File(System.getProperty("java.io.tmpdir"), "widget-portfolio.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** The main view model outlives a recreated activity (a rotation): its widget callback holds none. */
    @Test
    fun overviewCallbackHoldsNoActivity() {
        user()
        AppHarness.launch().use { scenario ->
            compose.waitForText("Копилка")
            scenario.onActivity { a ->
                val vm = ViewModelProvider(a)[a.viewModelStore.keys().single { it.startsWith("main-") }, MainViewModel::class.java]
                // The private field onOverview is read by reflection because the test has no other
                // way to reach it.
                val callback = MainViewModel::class.java.getDeclaredField("onOverview").apply { isAccessible = true }.get(vm)!!
                // Every field declared on the callback object is checked. Only direct fields are
                // checked, not objects they refer to.
                assertTrue(callback.javaClass.declaredFields.none { it.isAccessible = true; it.get(callback) is Activity })
            }
        }
    }

    @Test
    fun eyeButtonAndAppSettingHideTheAmounts() {
        user()
        val portfolio = place(PortfolioWidgetProvider::class.java, R.layout.widget_portfolio)
        // The app is never launched, so the refresh job alone fills the widget.
        refresh(portfolio)
        val total = text(portfolio, R.id.widget_total)
        assertTrue(total.any(Char::isDigit))

        // The eye button both masks the total and sets hideMoney in the app's settings, as the
        // next assertion shows.
        view(portfolio).findViewById<View>(R.id.widget_eye)!!.performClick()
        waitFor("amounts hidden") { !text(portfolio, R.id.widget_total).any(Char::isDigit) }
        assertTrue(runBlocking { app.container.settings.current().hideMoney })

        // The app's own hide-money setting reaches the widget the same way.
        runBlocking { app.container.settings.update { it.copy(hideMoney = false) } }
        // Clearing the setting must restore exactly the text shown before hiding.
        waitFor("amounts shown") { text(portfolio, R.id.widget_total) == total }
    }

    @Test
    fun refreshButtonLoadsFreshDataAndShowsAFailure() {
        user()
        val portfolio = place(PortfolioWidgetProvider::class.java, R.layout.widget_portfolio)
        // A signed-in user still sees this message until the widget's first refresh.
        assertEquals("Откройте приложение и войдите", text(portfolio, R.id.widget_message))
        refresh(portfolio)
        assertEquals(listOf("Акции", "Банк"), rows(portfolio, R.id.row_name))
        assertTrue(text(portfolio, R.id.widget_footer).startsWith("Обновлено "))

        // A portfolio added after the last refresh appears only after the next one.
        runBlocking { app.container.session.createPortfolio("Новый", "manual", null, "broker") }
        refresh(portfolio)
        assertEquals(listOf("Акции", "Банк", "Новый"), rows(portfolio, R.id.row_name))

        // Offline: the job fails, the widget says so and keeps the last data.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Empty network capabilities leave the active network without connectivity, so the job's
        // request fails.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        refresh(portfolio)
        assertEquals("Не обновилось — нет связи с сервером", text(portfolio, R.id.widget_footer))
        // The failed refresh keeps all three earlier rows.
        assertEquals(3, rows(portfolio, R.id.row_name).size)
    }

    @Test
    fun tapOpensItsScreenAndLogoutSignsTheWidgetsOut() {
        user()
        // Each widget is paired with the screen name its tap should carry in the launch extra.
        val ids = listOf(
            place(PortfolioWidgetProvider::class.java, R.layout.widget_portfolio) to "all",
            place(PayoutsWidgetProvider::class.java, R.layout.widget_payouts) to "calendar",
            place(AnalyticsWidgetProvider::class.java, R.layout.widget_analytics) to "analytics",
        )
        // Not closed: ActivityScenario.close waits forever once the widget tap has started an activity.
        AppHarness.launch().let { scenario ->
            compose.waitForText("Копилка")
            waitFor("widgets filled") { view(ids[0].first).findViewById<View>(R.id.widget_body)!!.visibility == View.VISIBLE }
            for ((id, screen) in ids) {
                view(id).findViewById<View>(R.id.widget_root)!!.performClick()
                // nextStartedActivity takes the intent off the shadow's queue, so each loop pass
                // reads only its own widget's launch.
                val started = shadowOf(app).nextStartedActivity
                assertEquals(LaunchRequests.ACTION, started.action)
                assertEquals(screen, started.getStringExtra(LaunchRequests.EXTRA))
                // Only the calendar intent is passed on to the running activity, to check that it
                // opens its screen.
                if (screen == "calendar") {
                    scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, started) }
                    compose.waitForText("Календарь инвестора")
                }
            }

            compose.logOut()
            for ((id, _) in ids) {
                // After logout every widget drops its data and shows the sign-in prompt with the
                // footer hidden.
                assertEquals("Откройте приложение и войдите", text(id, R.id.widget_message))
                assertFalse(view(id).findViewById<View>(R.id.widget_footer)!!.visibility == View.VISIBLE)
            }
        }
    }
}
