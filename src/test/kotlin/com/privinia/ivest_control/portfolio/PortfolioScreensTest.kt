package com.privinia.ivest_control.portfolio

import android.app.Activity
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import com.privinia.ivest_control.ui.components.rememberCountUp
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.type
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.domain.portfolio.PortfolioColor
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
import stubs.server.Store
import stubs.server.Trade
import java.io.File
import java.time.LocalDate
import kotlin.math.abs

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
        AppHarness.signedIn(server)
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
     * подсказка (Popup) просит кадры без конца. Настройки общие на весь класс: суммы, сортировка
     * и цвета — как при первом запуске.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        runBlocking { AppHarness.app.container.settings.update { it.copy(hideMoney = false, positionsSort = "", portfolioColors = emptyMap()) } }
        return AppHarness.launch()
    }

    private fun click(text: String) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text, substring = true).onLast().performClick()
        AppHarness.frames(5)
    }
    /** Кнопка с надписью ровно [text] (последняя), прокрученная на экран: в шторках и настройках. */
    private fun press(text: String) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()
        AppHarness.frames(5)
    }
    private fun clickIcon(desc: String) { compose.onNodeWithContentDescription(desc).performClick(); AppHarness.frames(5) }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(cond: () -> Boolean) = AppHarness.until(cond = cond)
    private fun top(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()[0].boundsInRoot.top
    private fun <T> store(read: Store.() -> T) = synchronized(server.store) { server.store.read() }
    private fun tab(label: String) { compose.onNode(hasText(label) and isSelectable()).performClick(); AppHarness.frames(5) }

    /** Меню счёта в верхней панели (её заголовок — первая надпись [title]) и его пункт [item]. */
    private fun menu(title: String, item: String) {
        compose.waitForText(title)
        compose.onAllNodesWithText(title)[0].performClick()
        AppHarness.frames(5)
        click(item)
    }

    /** Кнопки без текста и подписи: точки цвета в строках списка и в палитре. */
    private val dot = SemanticsMatcher("точка цвета") {
        it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
            !it.config.contains(SemanticsProperties.ContentDescription)
    }
    private fun clickDot(index: Int) { compose.onAllNodes(dot)[index].performClick(); AppHarness.frames(5) }
    /** Цвет [c] в палитре — последние точки на экране. */
    private fun pick(c: PortfolioColor) =
        clickDot(compose.onAllNodes(dot).fetchSemanticsNodes().size - PortfolioColor.entries.size + c.ordinal)
    /** Цвета, сохранённые в настройках: id портфеля → ключ. */
    private fun colors() = runBlocking { AppHarness.app.container.settings.current().portfolioColors }
        .mapKeys { it.key.substringAfterLast('|').toLong() }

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

    /** Two totals under one count-up key (as while two screens overlap) both end at the sum. */
    @Test
    fun countUpSharedByTwoTotalsEndsAtTheSum() {
        shadowOf(AppHarness.app.packageManager).addActivityIfNotPresent(ComponentName(AppHarness.app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { Column { repeat(2) { Text("${rememberCountUp(1000.0, "shared")}") } } } }
            AppHarness.until { compose.onAllNodesWithText("1000.0").fetchSemanticsNodes().size == 2 }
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
            compose.type("Количество", "5"); compose.type("Цена", "280")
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

    /** A position in both accounts, from the all-accounts list: the sheet switched to the other account records there. */
    @Test
    fun positionInTwoAccountsIsRecordedInTheChosenOne() {
        val (_, b) = twoPortfolios()
        runBlocking { session.addTrade(b, TradeRequest(LocalDate.now().minusDays(1).toString(), "buy", "SBER", 5.0, 260.0)) }
        launch().use {
            // The row reaches under the bottom bar: tapped through its click action.
            compose.waitForText("SBER")
            compose.onAllNodesWithText("SBER").onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Купил")
            AppHarness.ticking().use {
                compose.onAllNodesWithText("Основной").onLast().performClick(); AppHarness.frames(5)
                compose.onAllNodesWithText("ИИС").onLast().performClick(); AppHarness.frames(5)
            }
            compose.type("Количество", "1"); compose.type("Цена", "300")
            click("Сохранить")
            until { store { trades.any { it.portfolioId == b && it.price == 300.0 } } }
        }
    }

    @Test
    fun portfolioListMovesColorsDeletesAndForgetsAToken() {
        val (a, b) = twoPortfolios()
        // Третий — Т-Банк по токену; у стенда его позиции — сохранённые сделки: LKOH 1 по 7 000 и 1 по 7 200.
        val t = runBlocking { session.createPortfolio("Т-счёт", "tbank", "t.${"x".repeat(30)}", "broker", "tbank-broker").id }
        store { listOf(7000.0, 7200.0).forEachIndexed { i, p -> trades += Trade(900L + i, t, LocalDate.now().minusDays(2), "buy", "LKOH", 1.0, p, "RUB", 0.0, "") } }
        fun order() = store { portfolios.sortedBy { it.sort }.map { it.id } }
        launch().use { AppHarness.ticking().use {
            menu("Все счета", "Все портфели…")
            compose.waitForText("Управление портфелями")
            // «Вниз» у первого: порядок хранит сервер, список на экране тот же.
            compose.onAllNodesWithContentDescription("Вниз")[0].performClick()
            until { order() == listOf(b, a, t) }
            until { top("ИИС") < top("Основной") }
            // Точка в строке «ИИС» открывает палитру; выбранный цвет сохраняется.
            val y = compose.onAllNodesWithText("ИИС")[0].fetchSemanticsNode().boundsInRoot.center.y
            clickDot(compose.onAllNodes(dot).fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index)
            compose.waitForText("Цвет портфеля «ИИС»")
            pick(PortfolioColor.PINK)
            until { colors()[b] == "pink" && !shown("Цвет портфеля") }
            // Удаление — после подтверждения.
            compose.onAllNodesWithContentDescription("Удалить")[1].performClick()
            compose.waitForText("Удалить портфель «Основной»?")
            compose.onAllNodesWithText("Удалить").onLast().performClick()
            until { order() == listOf(b, t) && !shown("Основной") }
            // Ошибка сервера показывается в диалоге: «ИИС» уже удалён с другого устройства.
            store { portfolios.removeIf { it.id == b } }
            compose.onAllNodesWithContentDescription("Удалить")[0].performClick()
            compose.onAllNodesWithText("Удалить").onLast().performClick()
            compose.waitForText("Ошибка портфеля")
            compose.waitForText("Портфель не найден")
            click("ОК")
            until { !shown("Ошибка портфеля") && !shown("ИИС") }
            // Забыть токен (в настройках): позиции переходят в сделки, дальше портфель ручной.
            tab("Настройки")
            press("Забыть")
            compose.waitForText("Забыть токен?")
            compose.onAllNodesWithText("Забыть токен").onLast().performClick()
            until { store { portfolios.single { it.id == t }.token == null } }
            val copied = store { portfolios.single { it.id == t }.broker to trades.filter { it.portfolioId == t } }
            assertEquals("manual", copied.first)
            assertEquals(listOf(Triple("LKOH", 2.0, 7100.0)), copied.second.map { Triple(it.symbol, it.quantity, it.price) })
        } }
    }

    @Test
    fun addPortfolioByTokenFileByHandOrBankAndItOpens() {
        twoPortfolios()
        launch().use { app -> AppHarness.ticking().use {
            compose.waitForText("GAZP")
            // Брокер по токену: режим ИИС-3, проверки названия и токена до сервера.
            clickIcon("Добавить портфель")
            compose.waitForText("Новый портфель")
            click("Т-Банк Инвестиции")
            // «Вид счёта» — меню под сегментами «Брокерский счёт | Банк».
            compose.onAllNodesWithText("Брокерский счёт").onLast().performClick(); AppHarness.frames(5)
            click("ИИС-3")
            compose.type("Название", "Мой <ИИС>")
            press("Создать")
            compose.waitForText("В названии есть недопустимые символы")
            compose.type("Название", "Т ИИС")
            val token = compose.onAllNodes(hasSetTextAction()).onLast()
            token.performTextReplacement("x".repeat(25))
            press("Создать")
            compose.waitForText("Токен Т-Банка начинается с «t.»")
            token.performTextReplacement("t." + "y".repeat(30))
            press("Создать")
            // Новый портфель открывается.
            compose.waitForText("Стоимость счёта")
            until { !shown("Новый портфель") }
            val p = store { portfolios.single { it.name == "Т ИИС" } }
            assertEquals(listOf("tbank", "iis3", "t." + "y".repeat(30)), listOf(p.broker, p.taxRegime, p.token))
            // Токен из файла .txt у Финама.
            val file = File.createTempFile("token", ".txt").apply { writeText("f" + "z".repeat(29) + "\n"); deleteOnExit() }
            clickIcon("Добавить портфель")
            press("Финам")
            click("Файл с токеном")
            press("Выбрать")
            app.onActivity {
                val asked = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            compose.waitForText(file.name)
            press("Создать")
            until { store { portfolios.any { it.name == "Финам" && it.token == "f" + "z".repeat(29) } } }
            until { !shown("Новый портфель") }
            // Брокер с токеном, но вручную: без токена, сервер получает ручной портфель.
            clickIcon("Добавить портфель")
            press("БКС Мир инвестиций")
            click("Вручную, без токена")
            press("Создать")
            until { store { portfolios.any { it.brand == "bcs" && it.broker == "manual" && it.token == null } } }
            until { !shown("Новый портфель") }
            // Банк: без токена и режима.
            clickIcon("Добавить портфель")
            press("Банк")
            press("Сбербанк")
            press("Создать")
            until { store { portfolios.any { it.name == "Сбербанк" && it.broker == "bank" } } }
            until { !shown("Новый портфель") }
        } }
    }

    @Test
    fun editAccountRenamesRecolorsAndConnectsAToken() {
        val (a, _) = twoPortfolios()
        // Ручной счёт брокера с токеном (Т-Банк) со своей сделкой.
        val t = runBlocking {
            session.createPortfolio("Т-ручной", "manual", null, "broker", "tbank-broker").id
                .also { session.addTrade(it, TradeRequest(LocalDate.now().minusDays(1).toString(), "buy", "LKOH", 1.0, 7000.0)) }
        }
        launch().use { AppHarness.ticking().use {
            click("Основной")
            compose.waitForText("Стоимость счёта")
            clickIcon("Изменить счёт")
            // Имя, занятое другим счётом: ошибка сервера — в шторке.
            compose.type("Название счёта", "ИИС")
            press("Сохранить")
            compose.waitForText("Портфель с таким названием уже есть")
            compose.type("Название счёта", "Главный")
            pick(PortfolioColor.TEAL)
            press("Сохранить")
            until { !shown("Изменить счёт") && shown("Главный") }
            assertEquals("Главный", store { portfolios.single { it.id == a }.name })
            assertEquals("teal", colors()[a])
            // Ручной счёт Т-Банка подключается по токену; внесённые вручную сделки удаляются.
            menu("Главный", "Т-ручной")
            compose.waitForText("7 000 ₽")
            clickIcon("Изменить счёт")
            press("Переподключить по токену")
            val field = compose.onAllNodes(hasSetTextAction()).onLast()
            field.performTextReplacement("abc")
            press("Подключить")
            compose.waitForText("Токен слишком короткий")
            field.performTextReplacement("t." + "k".repeat(30))
            press("Подключить")
            until { !shown("Изменить счёт") }
            val p = store { portfolios.single { it.id == t } }
            assertEquals(listOf("tbank", "t." + "k".repeat(30)), listOf(p.broker, p.token))
            assertTrue(store { trades.none { it.portfolioId == t } })
        } }
    }

    @Test
    fun analyticsSharesForAllAndEachPortfolioWithHiddenClassesAndExcludedPositions() {
        twoPortfolios()
        launch().use {
            compose.waitForText("GAZP")
            tab("Аналитика")
            // Все портфели: акции 23 000 и облигации 4 500 из 27 500.
            compose.waitForText("83,6%")
            compose.waitForText("16,4%")
            // Скрытый класс (фишка над графиком) выпадает из процентов и возвращается.
            compose.onAllNodesWithText("Облигации")[0].performClick()
            compose.waitForText("100,0%")
            compose.onAllNodesWithText("Облигации")[0].performClick()
            compose.waitForText("83,6%")
            // Позиции: GAZP 17 600, SBER 5 400, ОФЗ 4 500; без SBER — 79,6% и 20,4%.
            click("Все позиции")
            compose.waitForText("64,0%")
            click("SBER")
            compose.waitForText("79,6%")
            compose.waitForText("20,4%")
            // Страница «Основной» — доли этого портфеля, исключение сводной страницы на неё не влияет.
            tab("Основной")
            compose.waitForText("54,5%")
            compose.waitForText("45,5%")
        }
    }
}
