package com.privinia.ivest_control.portfolio

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.privinia.ivest_control.AppHarness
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
import stubs.server.StandInServer
import java.time.LocalDate

/** Экраны портфелей (issue 9) через MainActivity и стенд сервера. */
@RunWith(AndroidJUnit4::class)
class PortfolioScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private val session get() = AppHarness.app.container.session

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    /** Два ручных портфеля со сделками: «Основной» (SBER 20 по 270, ОФЗ 5 по 900), «ИИС» (GAZP 110 по 160). */
    private fun twoPortfolios() = runBlocking {
        AppHarness.signedIn()
        val day = LocalDate.now()
        fun buy(id: Long, days: Long, symbol: String, qty: Double, price: Double) =
            runBlocking { session.addTrade(id, TradeRequest(day.minusDays(days).toString(), "buy", symbol, qty, price)) }
        val a = session.createPortfolio("Основной", "manual", null, "broker").id
        buy(a, 3, "SBER", 10.0, 250.0); buy(a, 2, "SBER", 10.0, 270.0); buy(a, 3, "SU26238RMFS4", 5.0, 900.0)
        val b = session.createPortfolio("ИИС", "manual", null, "iis3").id
        buy(b, 5, "GAZP", 100.0, 150.0); buy(b, 1, "GAZP", 10.0, 160.0)
        a to b
    }

    /**
     * Запуск в сенсорном режиме, как у телефона: без него окно шторки отдаёт фокус ручке, и её
     * подсказка (Popup) просит кадры без конца.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        return AppHarness.launch()
    }

    private fun click(text: String) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text, substring = true).onLast().performClick()
        AppHarness.frames(5)
    }
    private fun clickIcon(desc: String) { compose.onNodeWithContentDescription(desc).performClick(); AppHarness.frames(5) }
    private fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        AppHarness.frames(3)
    }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(cond: () -> Boolean) {
        repeat(600) { if (cond()) return; AppHarness.frames() }
        throw AssertionError("condition not met")
    }
    private fun top(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()[0].boundsInRoot.top

    @Test
    fun allAccountsTotalCardsSortCollapseAndHiddenMoney() {
        twoPortfolios()
        launch().use {
            // Итог и изменение за всё время: 9 900 + 17 600, доход 200 + 1 000.
            compose.waitForText("27 500 ₽")
            compose.waitForText("+1 200 ₽ (+4,56%) за все время")
            // По умолчанию — по стоимости: GAZP выше SBER; по цене (убывание) — SBER выше.
            assertTrue(top("GAZP") < top("SBER"))
            click("Цена")
            assertTrue(top("SBER") < top("GAZP"))
            // Группа сворачивается по тапу на заголовок.
            click("▾ Акции")
            until { !shown("GAZP") }
            compose.waitForText("▸ Акции")
            // Скрытые суммы: ни итога, ни стоимости позиции в тексте.
            clickIcon("Скрыть суммы")
            until { !shown("27 500") && !shown("4 500") }
            // Карточка портфеля открывает счёт.
            click("ИИС")
            compose.waitForText("Стоимость счёта")
        }
    }

    @Test
    fun accountPositionTapRecordsASellAndDeleteAsksFirst() {
        val (a, _) = twoPortfolios()
        launch().use {
            click("Основной")
            compose.waitForText("Стоимость счёта")
            compose.waitForText("9 900 ₽")
            click("SBER")
            compose.waitForText("Изменить позицию")
            compose.waitForText("Купил")
            click("Продал")
            type("Количество", "5"); type("Цена", "280")
            click("Сохранить")
            until { !shown("Изменить позицию") }
            val sell = synchronized(server.store) { server.store.trades.single { it.portfolioId == a && it.kind == "sell" } }
            assertEquals(5.0, sell.quantity, 0.0); assertEquals(280.0, sell.price, 0.0)
            // SBER 15 по 280 + ОФЗ 4 500.
            compose.waitForText("8 700 ₽")
            clickIcon("Удалить")
            compose.waitForText("Удалить портфель?")
            click("Отмена")
            until { !shown("Удалить портфель?") }
            clickIcon("Удалить")
            compose.onAllNodesWithText("Удалить").onLast().performClick()
            until { synchronized(server.store) { server.store.portfolios.none { it.id == a } } }
            compose.waitForText("Все счета вместе")
        }
    }
}
