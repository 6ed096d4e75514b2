/*
 * Checks the bank accounts screen and the deposit form of the launched app against a fresh
 * StandInServer for each test. bank() signs a user in and seeds a "bank" portfolio with deposits
 * before launch, and openBank reaches the screen by tapping. The tests then click and type by
 * visible text and check both what the screen shows and what reached server.store. names() reads
 * deposit names in row order to verify sorting, while until and refresh wait for the server and
 * then reload the screen.
 */
package com.privinia.ivest_control.trades

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.type
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.data.dto.DepositRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StandInServer
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Счета в банке (issue 11): экран банка и форма вклада из запущенного приложения. */
@RunWith(AndroidJUnit4::class)
class BankTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    /**
     * Fixed when the test instance is made, so seeded deposits and picked dates count from the
     * same day.
     */
    private val today = LocalDate.now()

    /** Вошедший пользователь с портфелем-банком и вкладами [deposits]. */
    private fun bank(vararg deposits: DepositRequest) = runBlocking {
        AppHarness.signedIn(server)
        val session = AppHarness.app.container.session
        val id = session.createPortfolio("Банк", "bank", null, "broker", null).id
        deposits.forEach { session.addDeposit(id, it) }
    }

    private fun deposit(name: String, amount: Double, rate: Double, opened: LocalDate) =
        DepositRequest(name, amount, "RUB", rate, opened.toString(), opened.plusYears(2).toString(), "end", "")

    private fun openBank() {
        compose.waitForText("Банк")
        click("Банк")
        compose.waitForText("Счета в банке")
    }

    private fun click(text: String) {
        // onLast clicks the last node with the text and, unlike onNodeWithText, does not fail when
        // the text appears more than once.
        compose.onAllNodesWithText(text).onLast().performClick()
        AppHarness.frames(5)
    }

    /** Названия вкладов в порядке строк на экране (строка — один узел: название, сумма, сноска). */
    private fun names() = compose.onAllNodesWithText("в конце срока", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    @Test
    fun depositsAreListedAndSortedWithTheChoiceKept() {
        // Amounts 100 000, 50 000 and 300 000 with rates 20, 10 and 5, opened 6 months, 1 month
        // and 1 year ago, so each sort below gives a different order.
        bank(
            deposit("Альфа", 100_000.0, 20.0, today.minusMonths(6)),
            deposit("Бета", 50_000.0, 10.0, today.minusMonths(1)),
            deposit("Гамма", 300_000.0, 5.0, today.minusYears(1)),
        )
        AppHarness.launch().use {
            openBank()
            compose.waitForText("Гамма")
            // Ставка, начисление и срок; начисленные проценты.
            compose.waitForText("20,00 % · в конце срока · до ")
            compose.waitForText("начислено")
            // The default order is newest opening first: Бета (1 month), Альфа (6 months), Гамма
            // (1 year).
            assertEquals(listOf("Бета", "Альфа", "Гамма"), names())
            click("По сумме")
            // By amount, descending: 300 000, 100 000, 50 000.
            assertEquals(listOf("Гамма", "Альфа", "Бета"), names())
            click("По ставке")
            // By rate, descending: 20, 10, 5.
            assertEquals(listOf("Альфа", "Бета", "Гамма"), names())
            AppHarness.frames(10)
            // The last choice is stored in settings as "rate", read after frames let the write
            // land.
            assertEquals("rate", runBlocking { AppHarness.app.container.settings.current().depositSort })
        }
    }

    private fun until(done: () -> Boolean) = AppHarness.until(cond = done)

    private fun refresh(text: String) {
        compose.waitForText("Стоимость")
        // While a load runs, a spinner stands in the refresh button's place.
        until { compose.onAllNodesWithContentDescription("Обновить").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Обновить").onFirst().performClick()
        compose.waitForText(text)
    }

    /** «Дата окончания» → календарь в режиме ввода текста → [date] → OK. */
    private fun pickCloses(date: LocalDate) {
        compose.onAllNodesWithText("Дата окончания:", substring = true).onLast().performScrollTo().performClick(); AppHarness.frames(5)
        compose.onNodeWithContentDescription("Перейти в режим ввода текста").performClick(); AppHarness.frames(5)
        // In text mode the date is typed as eight digits, day, month, year, into the last text
        // field inside the dialog.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement(date.format(DateTimeFormatter.ofPattern("ddMMyyyy")))
        AppHarness.frames(3)
        click("OK")
    }

    private fun add() = compose.onAllNodesWithText("Добавить").onLast()

    @Test
    fun addDepositRefusesWhatReadyRefusesShowsTheServersErrorAndChangesTheTotal() {
        bank()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        AppHarness.launch().use {
            openBank()
            compose.waitForText("Счетов пока нет")
            click("Добавить позицию")
            compose.onNode(hasSetTextAction() and hasText("Вклад")).assertExists()
            // With the amount and rate empty the form is not ready, so Add stays disabled.
            add().assertIsNotEnabled()
            compose.type("Сумма", "100000"); compose.type("Ставка, %", "150")
            // A rate of 150 keeps Add disabled; 12 below is accepted.
            add().assertIsNotEnabled()
            compose.type("Ставка, %", "12")
            // Срок 30 лет и месяц форма пропускает, сервер — нет.
            pickCloses(today.plusYears(30).plusMonths(1))
            add().assertIsEnabled().performScrollTo().performClick()
            // The server's refusal is shown on the form instead of a saved deposit.
            compose.waitForText("Дата окончания — позже даты открытия, срок не больше 30 лет")
            pickCloses(today.plusYears(1))
            add().performScrollTo().performClick()
            // Waits for the server to hold the deposit, then for its amount, grouped by thousands,
            // on screen.
            until { server.store.deposits.isNotEmpty() }
            compose.waitForText("100 000 ₽")
            // The name field was prefilled with "Вклад" and never changed, so that is the saved
            // name.
            assertEquals("Вклад", server.store.deposits.single().name)
        }
    }

    /** Тап по вкладу открывает шторку правки (в сенсорном режиме, как у телефона). */
    private fun openDeposit(name: String): ActivityScenario<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        return AppHarness.launch().also {
            openBank()
            compose.waitForText(name)
            click(name)
            compose.waitForText("Изменить запись")
        }
    }

    /** Кнопка шторки под краем экрана: прокрутка к ней, затем нажатие. */
    private fun press(text: String) {
        compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()
        AppHarness.frames(5)
    }

    @Test
    fun editDeposit() {
        bank(deposit("Альфа", 100_000.0, 20.0, today))
        openDeposit("Альфа").use {
            compose.onNode(hasSetTextAction() and hasText("Сумма")).performTextReplacement("150000")
            press("Сохранить")
            // The change must reach the server before refresh reloads the screen to show 150 000
            // ₽.
            until { server.store.deposits.single().amount == 150_000.0 }
            refresh("150 000 ₽")
        }
    }

    @Test
    fun deleteDepositFromTheEditFormAfterConfirming() {
        bank(deposit("Альфа", 100_000.0, 20.0, today))
        openDeposit("Альфа").use {
            press("Удалить")
            compose.waitForText("Удалить «Альфа»?")
            // After the dialog opens two nodes read «Удалить»; click presses the last one.
            click("Удалить")
            until { server.store.deposits.isEmpty() }
            // With the only deposit gone, a refresh shows the empty state.
            refresh("Счетов пока нет")
        }
    }
}
