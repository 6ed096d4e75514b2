/*
 * Exercises the trades screen of a portfolio from the launched app against a fresh StandInServer
 * for each test. portfolio() signs a user in, creates the portfolio (with a token unless it is
 * manual) and adds any trades before launch. openTrades reaches the list from the overview, after
 * which the tests type, click by text and answer the system file picker through Robolectric's
 * activity shadow. Results are checked on screen and in server.store, where until waits for
 * asynchronous writes to land.
 */
package com.privinia.ivest_control.trades

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.type
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.data.dto.TradeRequest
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
import java.io.File
import java.time.LocalDate
import stubs.server.StandInServer
import stubs.server.Trade

/** Сделки портфеля (issue 10): из запущенного приложения против стенда сервера. */
@RunWith(AndroidJUnit4::class)
class TradesTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    private val session get() = AppHarness.app.container.session

    /** Вошедший пользователь с портфелем; [trades] вносятся до запуска. */
    private fun portfolio(broker: String = "manual", vararg trades: TradeRequest): Long = runBlocking {
        AppHarness.signedIn(server)
        // Only a non-manual broker gets a token; the returned id lets tests seed the server store
        // or filter its trades.
        val id = session.createPortfolio("Мой", broker, if (broker == "manual") null else "t.secret", "broker", null).id
        trades.forEach { session.addTrade(id, it) }
        id
    }

    private fun buy(date: String, qty: Double) = TradeRequest(date, "buy", "SBER", qty, 285.5, "RUB", 0.0, "")

    /** Обзор -> счёт -> «Списать» (список) или «Пополнить» (с формой). */
    private fun openTrades(button: String = "Списать") {
        compose.waitForText("Мой")
        click("Мой")
        compose.waitForText(button)
        // The frames let the account screen settle before the button is clicked.
        AppHarness.frames(60)
        click(button)
        compose.waitForText("Сделки · Мой")
    }

    private fun click(text: String) {
        compose.onAllNodesWithText(text).onLast().performClick()
        AppHarness.frames(5)
    }

    /** Ответ на запрос выбора файла, как от системного окна выбора. */
    private fun answerPicker(app: ActivityScenario<MainActivity>, file: File) = app.onActivity {
        // Takes the activity's pending for-result request and answers it with a file uri, as the
        // system picker would.
        val asked = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun listJoinsTheBrokerJournalAllPagesNewestFirst() {
        val id = portfolio("tbank")
        // Журнал брокера на стенде — сохранённые сделки портфеля: 51 запись, две страницы.
        val first = LocalDate.of(2025, 1, 1)
        // Appends while holding the store's monitor, so code locking the same store never sees a
        // partly filled list.
        synchronized(server.store) {
            repeat(51) { i ->
                server.store.trades += Trade(1000L + i, id, first.plusDays(i.toLong()), "buy", "SBER", 1.0, 100.0, "RUB", 0.0, "")
            }
        }
        AppHarness.launch().use {
            openTrades()
            // Waits for the newest day, which sits on the second page.
            compose.waitForText("20.02.2025")
            AppHarness.frames(30)
            // Каждая ручная запись — одной строкой со своей записью журнала (пометка API).
            assertEquals(51, compose.onAllNodesWithText("API").fetchSemanticsNodes().size)
            // Every date shown contains ".2025", so these nodes are the rows' dates in screen
            // order: newest first, oldest last.
            val dates = compose.onAllNodesWithText(".2025", substring = true).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            assertEquals("20.02.2025", dates.first())
            assertEquals("01.01.2025", dates.last())
        }
    }

    private fun until(done: () -> Boolean) = AppHarness.until(cond = done)

    private fun submit() = compose.onAllNodesWithText("Добавить сделку").onLast()

    @Test
    fun addTradeRefusesZeroAndThenRefreshesListAndOverview() {
        // Портфель брокера с токеном: ручные сделки вносятся и в него.
        val id = portfolio("tbank")
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        AppHarness.launch().use {
            // «Пополнить» открывает список с формой.
            openTrades("Пополнить")
            compose.waitForText("Новая сделка")
            // Тикер из подсказок поиска инструментов.
            compose.type("Тикер или ISIN", "Сбер")
            compose.waitForText("SBER")
            click("SBER")
            // A quantity of 0 keeps the button disabled, as does a price of 0 two lines below.
            compose.type("Количество", "0"); compose.type("Цена за бумагу", "285,5")
            submit().assertIsNotEnabled()
            compose.type("Количество", "10"); compose.type("Цена за бумагу", "0")
            submit().assertIsNotEnabled()
            compose.type("Цена за бумагу", "285,5")
            submit().assertIsEnabled().performClick()
            // Waits for the trade to reach the server before checking the list.
            until { server.store.trades.any { it.portfolioId == id } }
            compose.waitForText("Покупка SBER · 10 шт. · 285,50 ₽")
            // Итог на обзоре пересчитан после сделки.
            compose.onAllNodesWithContentDescription("Назад").onFirst().performClick(); AppHarness.frames(5)
            compose.onAllNodesWithContentDescription("Назад").onFirst().performClick(); AppHarness.frames(5)
            // Two back presses reach the overview, where 10 × 285,5 = 2 855 is the new total.
            compose.waitForText("2 855 ₽")
        }
    }

    @Test
    fun deleteTradeAfterConfirming() {
        portfolio("manual", buy("2025-03-01", 5.0))
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        AppHarness.launch().use {
            openTrades()
            compose.waitForText("Покупка SBER · 5 шт.")
            // The first delete icon belongs to the only trade.
            compose.onAllNodesWithContentDescription("Удалить").onFirst().performClick(); AppHarness.frames(5)
            compose.waitForText("Удалить сделку?")
            click("Удалить")
            until { server.store.trades.isEmpty() }
            compose.waitForText("Сделок пока нет")
        }
    }

    @Test
    fun importOfThreeLinesOneBadAddsTwoAndShowsTheSkippedLine() {
        val id = portfolio("tbank")
        val csv = File.createTempFile("trades", ".csv").apply {
            // A header and three lines; the third has no valid date, so only the first two can be
            // loaded.
            writeText("Event,Date,Symbol,Price,Quantity,Currency,FeeTax\n" +
                "Buy,2025-01-15,SBER,285.50,10,RUB,0\nBuy,2025-02-01,GAZP,150,3,RUB,0\nBuy,нет даты,LKOH,7000,1,RUB,0\n")
        }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        AppHarness.launch().use { app ->
            openTrades()
            click("Импорт из файла")
            answerPicker(app, csv)
            compose.waitForText("Файл «${csv.name}»")
            click("Добавить к сделкам")
            compose.waitForText("Загружено сделок: 2")
            compose.waitForText("Пропущено строк: 1")
            // The skipped line is reported with its ticker.
            compose.onNodeWithText("LKOH", substring = true).assertExists()
            click("OK")
            compose.waitForText("Покупка GAZP · 3 шт.")
            // Exactly two trades reached the server for this portfolio.
            assertEquals(2, server.store.trades.count { it.portfolioId == id })
        }
    }

    @Test
    fun templateIsSavedToThePickedFile() {
        portfolio()
        val out = File.createTempFile("template", ".csv")
        AppHarness.launch().use { app ->
            openTrades()
            click("Шаблон файла")
            answerPicker(app, out)
            // Pumps frames while the picked file is still empty, at most 200 times.
            repeat(200) { if (out.length() == 0L) AppHarness.frames() }
            // The template starts with a byte order mark, then the header with a Note column, then
            // a first Buy row.
            assertTrue(out.readText().startsWith("\uFEFFEvent,Date,Symbol,Price,Quantity,Currency,FeeTax,Note\nBuy,"))
        }
    }
}
