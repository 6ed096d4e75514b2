/*
 * Drives the signed-in shell through MainActivity against StandInServer. It covers tabs, launcher
 * shortcuts parsed from res/xml/shortcuts.xml, the account menu and the refresh cooldown. It also
 * covers hidden money and display currency kept in settings, trade and report requests, and a
 * retried overview load. Portfolios are made through the app's session before launch, each with
 * one buy worth 10 × 250 = 2 500 ₽. launch() starts the activity, and send() hands later intents
 * to its onNewIntent. Small helpers find nodes by text, icon description or enclosing window, then
 * let frames pass.
 */
package com.privinia.ivest_control.main

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.R
import com.privinia.ivest_control.data.dto.TradeRequest
import androidx.lifecycle.SavedStateHandle
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.repo.MarketRepository
import com.privinia.ivest_control.ui.main.LaunchRequests
import com.privinia.ivest_control.ui.main.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser
import stubs.server.StandInServer
import java.time.LocalDate

/** Оболочка после входа (issue 8) и ярлыки лаунчера (issue 15), через MainActivity и стенд. */
@RunWith(AndroidJUnit4::class)
class MainShellTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
        /**
         * Texts whose presence marks the analytics screen, the calendar screen and the
         * all-accounts screen.
         */
        const val ANALYTICS = "Нажмите на актив"
        const val CALENDAR = "Календарь инвестора"
        const val ALL = "Все счета вместе"
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private val app get() = AppHarness.app
    /**
     * Each read calls current() again, so until checks see new writes.
     */
    private val settings get() = runBlocking { app.container.settings.current() }

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    /** Вход и портфели с покупкой в каждом, созданные сессией приложения до запуска. */
    private fun portfolios(vararg names: String, signIn: Boolean = true) = runBlocking {
        if (signIn) AppHarness.signedIn(server)
        val s = app.container.session
        names.forEach { name ->
            val p = s.createPortfolio(name, "manual", null, "broker")
            // One purchase per portfolio: 10 shares at 250, dated two days back.
            s.addTrade(p.id, TradeRequest(LocalDate.now().minusDays(2).toString(), "buy", "SBER", 10.0, 250.0))
        }
    }

    /**
     * Запуск MainActivity с интентом, как его отдаёт лаунчер (или без него), в сенсорном режиме, как
     * у телефона: иначе окна диалогов отдают фокус подсказкам, и те просят кадры без конца.
     */
    private fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Without an intent the harness launch is used. With one, the test goes online, turns
        // animations off in settings and launches that intent itself.
        if (intent == null) return AppHarness.launch()
        AppHarness.online()
        runBlocking { app.container.settings.update { it.copy(animations = false) } }
        return ActivityScenario.launch(intent)
    }

    /** Интент, уже идущему MainActivity (singleTop): onNewIntent. */
    private fun ActivityScenario<MainActivity>.send(intent: Intent) = onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
    }

    /**
     * isSelectable matches the tab item; the top-bar label "Все счета" shares its text but is not
     * selectable.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * Waits for the text, then clicks its first match, since a text can show more than once.
     */
    private fun click(text: String) { compose.waitForText(text); compose.onAllNodesWithText(text)[0].performClick(); AppHarness.frames(5) }
    /** Пункт [item] всплывающего окна или диалога, а не одноимённая карточка под ним. */
    private fun clickIn(window: SemanticsMatcher, item: String) {
        // Polls up to 300 times, one frame each, until the item shows inside the window; the click
        // that follows fails if it never did.
        repeat(300) { if (compose.onAllNodes(hasText(item) and hasAnyAncestor(window)).fetchSemanticsNodes().isEmpty()) AppHarness.frames() }
        compose.onNode(hasText(item) and hasAnyAncestor(window)).performClick(); AppHarness.frames(5)
    }
    /** Меню счёта в верхней панели (подпись [current]) → пункт [item]. */
    private fun menu(current: String, item: String) {
        // The account label in the top bar: clickable, not a selectable tab, and not inside an
        // open popup, where the same name can be an item.
        compose.onNode(hasText(current) and hasClickAction() and !isSelectable() and !hasAnyAncestor(isPopup())).performClick()
        clickIn(isPopup(), item)
    }
    /**
     * useUnmergedTree finds the icon's own description even where a parent merges its children's
     * semantics.
     */
    private fun clickIcon(desc: String) { compose.onNodeWithContentDescription(desc, useUnmergedTree = true).performClick(); AppHarness.frames(5) }
    private fun until(cond: () -> Boolean) = AppHarness.until(300, cond)
    private fun gone(text: String) {
        // Thirty frames let the closing finish; then no node may contain the text, even as a
        // substring.
        AppHarness.frames(30)
        assertTrue("\"$text\" still on screen", compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun tabsSwitch() {
        portfolios("Основной", "Второй")
        launch().use {
            compose.waitForText(ALL)
            tab("Аналитика"); compose.waitForText(ANALYTICS)
            tab("Календарь"); compose.waitForText(CALENDAR)
            tab("Настройки"); compose.waitForText("Иван")
            tab("Все счета"); compose.waitForText(ALL)
        }
    }

    /** Ярлыки из res/xml/shortcuts.xml: id → интент, как его соберёт лаунчер. */
    private fun shortcuts(): Map<String, Intent> {
        // The Android attribute namespace, used to read android:shortcutId and the other
        // attributes.
        val ns = "http://schemas.android.com/apk/res/android"
        val out = linkedMapOf<String, Intent>()
        // The id of the shortcut being read; intent and extra tags attach to it, so each needs a
        // shortcut tag before it.
        var id = ""
        app.resources.getXml(R.xml.shortcuts).use { p ->
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType != XmlPullParser.START_TAG) continue
                // shortcut sets the id. intent builds that id's Intent from the action and target
                // class, with NEW_TASK | CLEAR_TASK. extra adds a string extra to it. linkedMapOf
                // keeps file order.
                when (p.name) {
                    "shortcut" -> id = p.getAttributeValue(ns, "shortcutId")
                    "intent" -> out[id] = Intent(p.getAttributeValue(ns, "action"))
                        .setClassName(p.getAttributeValue(ns, "targetPackage"), p.getAttributeValue(ns, "targetClass"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    "extra" -> out[id]!!.putExtra(p.getAttributeValue(ns, "name"), p.getAttributeValue(ns, "value"))
                }
            }
        }
        return out
    }

    @Test
    fun launcherShortcutsLandOnTheirScreens() {
        portfolios("Основной", "Второй")
        val all = shortcuts()
        // Exactly these four shortcut ids.
        assertEquals(setOf("trade", "report", "calendar", "analytics"), all.keys)
        // Свежий запуск ярлыком, затем другой ярлык в уже открытое приложение, и обратно.
        launch(all.getValue("calendar")).use {
            compose.waitForText(CALENDAR)
            it.send(all.getValue("analytics")); compose.waitForText(ANALYTICS)
        }
        launch(all.getValue("analytics")).use {
            compose.waitForText(ANALYTICS)
            it.send(all.getValue("calendar")); compose.waitForText(CALENDAR)
            // LaunchRequests.intent with ALL brings the all-accounts screen back.
            it.send(LaunchRequests.intent(app, LaunchRequests.ALL)); compose.waitForText(ALL)
        }
    }

    @Test
    fun accountMenuOpensAPortfolioAllAndTheList() {
        portfolios("Основной", "Второй")
        // ticking() stays open for the whole test because the account menu is a popup.
        launch().use { AppHarness.ticking().use {
            compose.waitForText(ALL)
            // Picking a portfolio shows its account screen, "Все счета" returns to the total, and
            // the last item opens portfolio management.
            menu("Все счета", "Второй"); compose.waitForText("Стоимость счёта")
            menu("Второй", "Все счета"); compose.waitForText(ALL)
            menu("Все счета", "Все портфели…"); compose.waitForText("Управление портфелями")
        } }
    }

    /** Вызовы обзорки с refresh=true, пришедшие на стенд с прошлого раза. */
    private fun refreshCalls() = server.takeCalls().count { "/market/overview" in it && "refresh=true" in it }

    @Test
    fun refreshAsksTheServerOnceInFiveSecondsAndOnReturn() {
        portfolios("Основной")
        launch().use { scenario ->
            compose.waitForText(ALL)
            // Выход на экран обновляет данные; через 5 с кнопка просит сервер обновить их снова.
            until { refreshCalls() == 1 }
            // 5 100 ms is just over the 5 s cooldown, so the next tap counts.
            Thread.sleep(5_100)
            clickIcon("Обновить")
            until { refreshCalls() == 1 }
            // Повторное нажатие до конца кулдауна ничего не просит.
            until { compose.onAllNodes(hasContentDescription("Обновить"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            clickIcon("Обновить"); AppHarness.frames(30)
            // A tap inside the cooldown sends nothing to the server.
            assertEquals(0, refreshCalls())
            // Возврат из фона после кулдауна обновляет сам.
            Thread.sleep(5_100)
            // CREATED then RESUMED plays leaving for the background and coming back.
            scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED)
            until { refreshCalls() == 1 }
        }
    }

    /** A fast network failure of the overview is retried; while the retried request runs, a further load waits for it. */
    @Test
    fun retriedOverviewKeepsLaterLoadsWaiting() {
        AppHarness.signedIn(server)
        val session = app.container.session
        // The overview fails on call 1 and holds call 2 until release().
        val overview = AppHarness.FailOnceThenHeld()
        val market = object : MarketRepository by session {
            override suspend fun overview(period: String, refresh: Boolean): OverviewDto = overview.call { session.overview(period, refresh) }
        }
        // Building the view model starts the first overview load, and its failure brings call 2,
        // the retry.
        val vm = MainViewModel(UserDto(email = AppHarness.EMAIL), market, app.container.settings, saved = SavedStateHandle())
        AppHarness.until { overview.calls.get() == 2 }
        // A load asked for while call 2 is held adds no call, so the count is still 2 after five
        // frames.
        vm.loadOverview()
        AppHarness.frames(5)
        assertEquals(2, overview.calls.get())
        overview.release()
        // After release the state is loadedOnce and the waiting load has made call 3.
        AppHarness.until { vm.state.value.loadedOnce && overview.calls.get() == 3 }
    }

    @Test
    fun hiddenMoneyAndCurrencyAreKeptInSettings() {
        portfolios("Основной")
        launch().use {
            // 2 500 ₽ is the one portfolio's buy of 10 × 250 in roubles.
            compose.waitForText("2 500 ₽")
            // Tapping the total switches the display currency away from RUB.
            click("2 500 ₽")
            until { settings.displayCurrency != "RUB" }
            clickIcon("Скрыть суммы")
            until { settings.hideMoney }
        }
        val currency = settings.displayCurrency
        // The second launch must come up with money hidden, shown by the "Показать суммы" icon,
        // and with the same currency.
        launch().use {
            compose.waitForText(ALL)
            compose.onNodeWithContentDescription("Показать суммы", useUnmergedTree = true).assertExists()
            assertEquals(currency, settings.displayCurrency)
            // Смена вне экрана (виджет) тоже доходит до него.
            runBlocking { app.container.settings.update { it.copy(hideMoney = false, displayCurrency = "RUB") } }
            // The hide icon returns once hideMoney is false again.
            until { compose.onAllNodes(hasContentDescription("Скрыть суммы"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun tradeShortcutAsksWhichAccountOnAFreshStart() {
        portfolios("Основной", "Второй")
        val trade = shortcuts().getValue("trade")
        // Без close, как и ниже: второй запрос приходит в onNewIntent и открывает шторку.
        val scenario = launch(trade)
        // With two accounts the request opens a dialog asking which one to use.
        clickIn(isDialog(), "Второй")
        compose.waitForText("Сделки · Второй"); compose.waitForText("Новая сделка")
        // Второй запрос после вкладки снова спрашивает счёт и открывает форму.
        click("Отмена"); gone("Новая сделка")
        tab("Календарь"); compose.waitForText(CALENDAR)
        scenario.send(trade)
        clickIn(isDialog(), "Основной")
        compose.waitForText("Сделки · Основной"); compose.waitForText("Новая сделка")
    }

    @Test
    fun tradeShortcutOpensTheOnlyAccountsFormWhileRunning() {
        // With one account only, the request opens that account's form without asking.
        portfolios("Основной")
        // Без close: закрытие активности после onNewIntent с открытой шторкой под Robolectric не доходит до DESTROYED.
        val scenario = launch()
        compose.waitForText(ALL)
        val trade = shortcuts().getValue("trade")
        scenario.send(trade)
        compose.waitForText("Сделки · Основной"); compose.waitForText("Новая сделка")
        // Второй запрос после вкладки открывает форму снова.
        click("Отмена"); gone("Новая сделка")
        tab("Календарь"); compose.waitForText(CALENDAR)
        scenario.send(trade)
        compose.waitForText("Сделки · Основной"); compose.waitForText("Новая сделка")
    }

    @Test
    fun reportShortcutOpensTheShareMenuOverAllAccounts() {
        portfolios("Основной")
        val scenario = launch()
        // Меню — всплывающее окно: кадры идут по часам (ticking). Без close, как и выше: закрытие
        // после onNewIntent с открытым окном не доходит до DESTROYED.
        AppHarness.ticking().use {
            tab("Календарь"); compose.waitForText(CALENDAR)
            // The report request switches to all accounts and opens a menu offering XLSX and DOCX.
            scenario.send(shortcuts().getValue("report"))
            compose.waitForText(ALL)
            compose.waitForText("XLSX"); compose.waitForText("DOCX")
            tab("Календарь"); compose.waitForText(CALENDAR)
        }
    }

    @Test
    fun tradeRequestWithoutPortfolioShowsTheToast() {
        AppHarness.signedIn(server)
        // Signed in but with no portfolio, so a trade request has no account to open and shows a
        // toast instead.
        launch(LaunchRequests.intent(app, LaunchRequests.TRADE)).use {
            compose.waitForText(ALL); AppHarness.frames(30)
            // ShadowToast gives the text of the latest toast under Robolectric.
            assertEquals("Сначала добавьте портфель", ShadowToast.getTextOfLatestToast())
        }
    }
}
