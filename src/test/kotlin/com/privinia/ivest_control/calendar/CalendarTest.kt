/*
 * Drives the Calendar tab end to end. openCalendar signs in and, for each bank name, creates a
 * "bank" portfolio holding a monthly deposit of 100 000 through the app's own session; it then
 * launches the app and opens the tab. Tests tap cells, chips and marks, then read back what the
 * settings store kept. Settings are reset before each test because marks and filters outlive a
 * test. Two tests go under the UI: one wraps the market repository to hold a retried request, and
 * one clears the server's sessions to force a sign-out.
 */
package com.privinia.ivest_control.calendar

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.waitForText
import androidx.lifecycle.SavedStateHandle
import com.privinia.ivest_control.data.dto.CalendarDto
import com.privinia.ivest_control.data.dto.DepositRequest
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.ui.calendar.CalendarViewModel
import com.privinia.ivest_control.domain.calendar.CalendarModel
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StandInServer

/** The Calendar tab against the stand-in: a bank deposit paying its monthly interest this month. */
@RunWith(AndroidJUnit4::class)
class CalendarTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    /** The settings DataStore is one per process, so the marks and filters of an earlier test are cleared. */
    @Before fun start() {
        server = StandInServer.start()
        runBlocking { settings.update { it.copy(paidMarks = emptySet(), canceledMarks = emptySet(), calendarFilters = "") } }
    }
    @After fun stop() = server.close()

    /**
     * A getter, not a stored value, so each use goes back through AppHarness.app.container.
     */
    private val settings get() = AppHarness.app.container.settings
    /**
     * Taken when JUnit builds the instance for one test. payDay starts the day after it and skips
     * Saturday and Sunday, so a Friday gives the next Monday and a Monday gives Tuesday.
     */
    private val today = LocalDate.now()
    /** The next working day (in this month unless today is its last): the deposit opened a month before pays then. */
    private val payDay = generateSequence(today.plusDays(1)) { it.plusDays(1) }
        .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }

    /** Signed in with one bank account per name, each with a monthly deposit paying on [payDay]. */
    private fun openCalendar(vararg banks: String = arrayOf("Банк")) {
        // Sign in first: the portfolio and deposit calls below go through the signed-in session.
        AppHarness.signedIn(server)
        runBlocking {
            val session = AppHarness.app.container.session
            // One portfolio per name, so each deposit belongs to its own account and the account
            // filter can tell them apart.
            banks.forEach { bank ->
                val id = session.createPortfolio(bank, "bank", null, "broker").id
                // The deposit is opened exactly one month before payDay with monthly interest, so
                // a payDay on the 10th gives an opening on the 10th of the month before.
                session.addDeposit(id, DepositRequest("Вклад $bank", 100_000.0, rate = 12.0,
                    opened = payDay.minusMonths(1).toString(), interest = "monthly"))
            }
        }
        AppHarness.launch()
        compose.waitForText("Календарь")
        // hasClickAction picks the tab item rather than another node with the same label.
        tap(compose.onNode(hasText("Календарь") and hasClickAction()))
        // "За месяц:" is awaited as the sign that the month view is on screen.
        compose.waitForText("За месяц:")
    }

    /** A tap through the node's click action: a touch at its place could land on the bottom bar. */
    private fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo throws when the node has no scrollable ancestor; runCatching lets such
        // nodes be tapped where they are.
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        // Five harness frames run before the caller looks at the screen again.
        AppHarness.frames(5)
    }

    private fun tapText(text: String) = tap(compose.onNodeWithText(text, substring = true))

    /** The in-month cell of [payDay]: its number and a sum. */
    private fun tapPayDay() = tap(compose.onNode(hasText(payDay.dayOfMonth.toString()) and hasText("₽", substring = true)))

    /** The refresh button, once the start's own refresh has left its 5 s cooldown. */
    private fun refreshCalendar() {
        Thread.sleep(5_000)
        // The button is pinned by its sibling title "Календарь инвестора", which keeps the match
        // to one node.
        tap(compose.onNode(hasContentDescription("Обновить") and hasAnySibling(hasText("Календарь инвестора"))))
    }

    @Test
    fun monthShowsThePaymentOnItsDayAndMoves() {
        openCalendar()
        compose.waitForText(CalendarModel.monthTitle(payDay.year, payDay.monthValue))
        // Some node must carry both payDay's number and a "₽" sum, the deposit's interest.
        compose.onNode(hasText(payDay.dayOfMonth.toString()) and hasText("₽", substring = true)).assertExists()
        val next = payDay.plusMonths(1)
        // Next month, then "Сегодня" back to today's month, then "Ближайшая выплата" must bring up
        // the deposit's name.
        tap(compose.onNodeWithContentDescription("Следующий месяц"))
        compose.waitForText(CalendarModel.monthTitle(next.year, next.monthValue))
        tapText("Сегодня")
        compose.waitForText(CalendarModel.monthTitle(today.year, today.monthValue))
        tapText("Ближайшая выплата")
        compose.waitForText("Вклад Банк")
    }

    @Test
    fun selectedDayListsItsPayments() {
        openCalendar()
        tapPayDay()
        compose.waitForText("Вклад Банк")
        // The day list shows the payment's kind, its account "Банк" and a button to mark it
        // received.
        compose.onNodeWithText("Проценты по вкладу", substring = true).assertExists()
        compose.onNodeWithText("Банк").assertExists()
        compose.onNodeWithText("Отметить полученной").assertExists()
    }

    @Test
    fun filtersByAccountAndByKindKeptInSettings() {
        // Two accounts, both paying on payDay, so one can be filtered out while the other stays.
        openCalendar("Банк А", "Банк Б")
        tapPayDay()
        compose.waitForText("Вклад Банк Б")
        // The "Банк Б" chip hides that account's payment, and Банк А's stays.
        tap(compose.onNode(hasText("Банк Б") and hasClickAction()))
        compose.onNodeWithText("Вклад Банк Б").assertDoesNotExist()
        compose.onNodeWithText("Вклад Банк А").assertExists()
        // onFirst because "Все счета" can match more than one node; tapping it clears the account
        // filter and Банк Б's payment returns.
        tap(compose.onAllNodesWithText("Все счета").onFirst())
        compose.waitForText("Вклад Банк Б")
        // Both payments are deposit interest, so filtering out "Вклады" empties the month.
        tap(compose.onNode(hasText("Вклады") and hasClickAction()))
        compose.waitForText("В этом месяце выплат нет")
        // Ten frames let the settings write land. The kept string is exactly "!deposits", with no
        // account part, because the account filter was cleared first.
        AppHarness.frames(10)
        assertEquals("!deposits", runBlocking { settings.current() }.calendarFilters)
    }

    @Test
    fun marksAreKeptAndCountedAndCanceledLeavesTheSums() {
        openCalendar()
        tapPayDay()
        // Before marking, the day's single payment gives 0% received.
        compose.waitForText("получено 0%")
        tapText("Отметить полученной")
        compose.waitForText("выплачено")
        // One payment marked out of one gives 100%.
        compose.waitForText("получено 100%")
        compose.onNodeWithText("Получено 0,00", substring = true).assertDoesNotExist()
        AppHarness.frames(10)
        // The one stored mark begins with payDay's ISO date followed by "|".
        assertTrue(runBlocking { settings.current() }.paidMarks.single().startsWith("$payDay|"))
        // Tapping "выплачено" takes the mark back to 0%. Marking the payment canceled then drops
        // it from the month, which shows no payments.
        tapText("выплачено")
        compose.waitForText("получено 0%")
        tapText("Отметить отменённой")
        compose.waitForText("В этом месяце выплат нет")
        AppHarness.frames(10)
        val s = runBlocking { settings.current() }
        // Canceling leaves the paid set empty and puts one key with the same date prefix in the
        // canceled set.
        assertTrue(s.paidMarks.isEmpty() && s.canceledMarks.single().startsWith("$payDay|"))
    }

    @Test
    fun loadErrorIsShown() {
        openCalendar()
        // With the server closed, the next refresh must fail; the not-updated text is given up to
        // 1500 frames to appear.
        server.close()
        refreshCalendar()
        compose.waitForText("Календарь не обновлён", frames = 1500)
    }

    /** A fast network failure is retried; while the retried request runs, a further load waits for it. */
    @Test
    fun retriedLoadKeepsLaterLoadsWaiting() {
        AppHarness.signedIn(server)
        val session = AppHarness.app.container.session
        // FailOnceThenHeld makes the first call fail and keeps the next one running until
        // release(); calls counts them.
        val calendar = AppHarness.FailOnceThenHeld()
        val market = object : MarketRepository by session {
            override suspend fun calendar(refresh: Boolean): CalendarDto = calendar.call { session.calendar(refresh) }
        }
        // Building the view model starts its first load. Call 1 fails, and the retry is call 2,
        // which is held.
        val vm = CalendarViewModel(market, settings, saved = SavedStateHandle())
        AppHarness.until { calendar.calls.get() == 2 }
        // A load asked for while call 2 is held must not start call 3, so the count is still 2
        // five frames later.
        vm.load()
        AppHarness.frames(5)
        assertEquals(2, calendar.calls.get())
        calendar.release()
        // After release, the state turns loaded and the waiting load makes call 3.
        AppHarness.until { vm.state.value.loaded && calendar.calls.get() == 3 }
    }

    @Test
    fun endedSessionSignsOut() {
        openCalendar()
        // All sessions are cleared while holding server.store's lock. ServerSessionTest shows that
        // the app's next refresh then fails with invalid_refresh_token.
        synchronized(server.store) { server.store.sessions.clear() }
        refreshCalendar()
        // The app says the session ended and goes back to the login page.
        compose.waitForText("Сеанс закончился")
        compose.onNodeWithText("Войти").assertExists()
    }
}
