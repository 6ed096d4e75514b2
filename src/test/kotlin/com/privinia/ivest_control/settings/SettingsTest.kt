/*
 * Drives the running MainActivity under Robolectric through the Settings tab and the profile
 * screen, with a fresh StandInServer for each test and a user signed in on it. Each test opens the
 * screen with openSettings or openProfile and acts through tap, which clicks through the semantics
 * action rather than a touch. Results are then checked in the settings store, in the server's
 * store, in intents recorded by Robolectric shadows, or in files the app wrote. start and stop
 * bracket every test so that theme, language and the server do not leak from one test into the
 * next.
 */
package com.privinia.ivest_control.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.privinia.ivest_control.ui.profile.DeleteAccountViewModel
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.data.settings.ThemeMode
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.Lang
import com.privinia.ivest_control.ui.reminders.DepositReminders
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StandInServer

/** The Settings tab and the profile against the stand-in, for a signed-in user. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    /**
     * An empty compose rule hosts no content of its own; it attaches to whatever activity the test
     * launches through AppHarness.launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private val app get() = AppHarness.app
    /**
     * A getter, so every read goes through AppHarness.app as it stands at that moment instead of
     * holding on to one container.
     */
    private val settings get() = app.container.settings

    /** The settings DataStore is one per process: theme and language of an earlier test are reset. */
    @Before fun start() {
        server = StandInServer.start()
        runBlocking { settings.update { it.copy(theme = ThemeMode.SYSTEM, language = "") } }
    }

    @After fun stop() {
        server.close()
        // languageSwitchesTheTexts moves the app to English; putting I18n back to RU keeps the
        // Russian text lookups of later tests working.
        I18n.lang = Lang.RU
    }

    private fun openSettings(): ActivityScenario<MainActivity> {
        val scenario = AppHarness.launch()
        compose.waitForText("Настройки")
        // onNode fails unless exactly one node matches, so the click-action filter narrows the
        // label down to the tappable tab.
        tap(compose.onNode(hasText("Настройки") and hasClickAction()))
        // Waiting for the dark theme row confirms that the Settings screen itself is showing
        // before the caller acts on it.
        compose.waitForText("Тёмная тема")
        return scenario
    }

    /** A tap through the node's click action: a touch at its place could land on the bottom bar. */
    private fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo throws when the node has no scrollable ancestor; runCatching lets the
        // click go ahead for nodes that need no scrolling.
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        // A few frames let recomposition and the click's effects run before the caller's next
        // check.
        AppHarness.frames(5)
    }

    private fun tapText(text: String) = tap(compose.onNodeWithText(text))

    @Test
    fun darkThemeIsKeptAfterRestart() {
        AppHarness.signedIn(server)
        // use closes the scenario at the end of the block, so the second openSettings launches a
        // new activity that must read the theme back from storage.
        openSettings().use {
            compose.onNodeWithText("Тёмная тема").assertIsNotSelected()
            tapText("Тёмная тема")
            AppHarness.frames(20)
            compose.onNodeWithText("Тёмная тема").assertIsSelected()
        }
        openSettings().use {
            AppHarness.frames(20)
            compose.onNodeWithText("Тёмная тема").assertIsSelected()
        }
        // Checks the stored value too, so the choice is proven in settings and not only on screen.
        assertEquals(ThemeMode.DARK, runBlocking { settings.current() }.theme)
    }

    @Test
    fun languageSwitchesTheTexts() {
        AppHarness.signedIn(server)
        openSettings().use {
            tapText("English")
            compose.waitForText("Dark theme")
            compose.onNodeWithText("Тёмная тема").assertDoesNotExist()
            // The frames give the asynchronous settings write time to land before its value is
            // read.
            AppHarness.frames(10)
            assertEquals("en", runBlocking { settings.current() }.language)
            tapText("Русский")
            compose.waitForText("Тёмная тема")
        }
    }

    /** A manual account holding shares, for the report. */
    private fun withPosition() {
        AppHarness.signedIn(server)
        runBlocking {
            val session = app.container.session
            val id = session.createPortfolio("Брокерский", "manual", null, "broker").id
            // Ten SBER bought at 250 three days ago gives the report one account with a non-empty
            // position.
            session.addTrade(id, TradeRequest(LocalDate.now().minusDays(3).toString(), "buy", "SBER", 10.0, 250.0))
        }
    }

    @Test
    fun downloadSavesTheReportToThePickedFile() {
        withPosition()
        // The file the user picks in the system dialog; the stand-in resolver writes it to a file.
        val file = File(app.filesDir, "picked.xlsx")
        val picked = Uri.parse("content://documents/picked.xlsx")
        // When the app opens an output stream on the picked uri, Robolectric's resolver calls this
        // supplier, so the report bytes land in the file.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(picked) { FileOutputStream(file) }
        openSettings().use { scenario ->
            tapText("Выгрузить")
            AppHarness.frames(60)
            scenario.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            compose.waitForText("Отчёт сохранён")
        }
        // An xlsx file is a zip; its first worksheet must name the account, and also "Сбербанк",
        // although only the ticker SBER was entered.
        ZipFile(file).use { zip ->
            val sheet = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).reader().readText()
            assertTrue(sheet.contains("Брокерский") && sheet.contains("Сбербанк"))
        }
    }

    @Test
    fun sendWritesTheReportAndOpensTheShareSheet() {
        withPosition()
        openSettings().use {
            // Word is picked before sending, which the .docx check below depends on.
            tapText("Word")
            tapText("Отправить")
            AppHarness.frames(60)
        }
        // Read from the application's shadow after the scenario has closed.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must be a content uri whose authority is the package name plus ".reports".
        assertEquals(app.packageName + ".reports", uri.authority)
        // single() fails unless exactly one report file sits in cacheDir/reports.
        val file = File(app.cacheDir, "reports").listFiles()!!.single()
        assertTrue(file.name.endsWith(".docx"))
        ZipFile(file).use { zip ->
            assertTrue(zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText().contains("Сбербанк"))
        }
    }

    @Test
    fun forgetTokenAsksThenForgets() {
        AppHarness.signedIn(server)
        // A broker portfolio saved with a token gives the tokens section an entry to forget.
        runBlocking { app.container.session.createPortfolio("Т-Банк", "tbank", "t.secret-token-1234", "broker") }
        openSettings().use {
            compose.waitForText("Токены брокеров")
            tapText("Забыть")
            compose.waitForText("Забыть токен?")
            // The first tap only asks: the token is still on the server until the dialog is
            // confirmed.
            assertTrue(server.store.portfolios.single().token != null)
            tapText("Забыть токен")
            // Pumps frames, at most 300 times, only while the token is still present; the
            // assertNull after it fails if it never went.
            repeat(300) { if (server.store.portfolios.single().token != null) AppHarness.frames() }
            assertNull(server.store.portfolios.single().token)
        }
    }

    @Test
    fun remindersSwitchAsksForNotifications() {
        AppHarness.signedIn(server)
        openSettings().use { scenario ->
            tapText("Напоминать о закрытии вкладов")
            assertFalse(DepositReminders.enabled(app))
            tapText("Напоминать о закрытии вкладов")
            assertTrue(DepositReminders.enabled(app))
            scenario.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
            }
        }
    }

    private fun openProfile(): ActivityScenario<MainActivity> = openSettings().also {
        // The profile row is found by the signed-in user's name; the logout button and the harness
        // email confirm the profile screen opened.
        tap(compose.onNode(hasText("Иван") and hasClickAction()))
        compose.waitForText("Выйти из аккаунта")
        compose.onNodeWithText(AppHarness.EMAIL).assertExists()
    }

    @Test
    fun logoutAfterConfirmReturnsToLogin() {
        AppHarness.signedIn(server)
        openProfile().use {
            tapText("Выйти из аккаунта")
            compose.waitForText("Выйти из аккаунта на этом устройстве?")
            // Logout needs this confirmation; "Войти" showing afterwards means the login screen is
            // back.
            tapText("Выйти")
            compose.waitForText("Войти")
        }
    }

    /**
     * Under Robolectric Compose never reports idle while the delete dialog (a secure window) is
     * open, so the dialog is driven through its view model, found under the key MainScaffold gives it.
     * Each opening, and a second account signed in after the first is deleted, gets a fresh one.
     */
    @Test
    fun deleteAccountRefusesWrongPasswordThenDeletes() {
        AppHarness.signedIn(server)
        openProfile().use { scenario ->
            lateinit var vm: DeleteAccountViewModel
            // Keys already used are kept here, so each open() picks up the view model of the
            // newest opening only.
            val seen = mutableSetOf<String>()
            fun open() {
                tapText("Удалить аккаунт…")
                scenario.onActivity { a ->
                    val key = a.viewModelStore.keys().single { it.startsWith("delete-account-") && it !in seen }
                    vm = ViewModelProvider(a)[key.also { seen += it }, DeleteAccountViewModel::class.java]
                }
            }
            // Sets the password, starts the deletion and pumps frames through AppHarness.until,
            // with 300 as its limit, until the given condition holds.
            fun enter(password: String, until: () -> Boolean) {
                vm.onPassword(password)
                vm.delete()
                AppHarness.until(300, until)
            }
            open()
            // The wrong password is judged finished once a message is set and busy is false again.
            enter("Wrong-Horse-43") { vm.state.value.message.isNotEmpty() && !vm.state.value.busy }
            assertEquals("Неверный пароль", vm.state.value.message)
            // Closed by the back gesture and opened again: a fresh attempt, without that message.
            (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
            AppHarness.frames(5)
            open()
            assertEquals("", vm.state.value.message)
            // The right password removes the only user, so the server's user store becomes empty.
            enter(AppHarness.PASSWORD) { server.store.users.isEmpty() }
            compose.waitForText("Аккаунт и все его данные удалены с сервера.")

            // Another account signed in on the same screen is deleted only when its own password is entered.
            val other = "other@example.com"
            // A second user is registered and confirmed on the server, then signed in through the
            // login form, whose first text field takes the email and second the password.
            runBlocking { app.container.session.register(other, AppHarness.PASSWORD, "Пётр") }
            AppHarness.confirm(server, other)
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(other)
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(AppHarness.PASSWORD)
            tapText("Войти")
            compose.waitForText("Настройки")
            tap(compose.onNode(hasText("Настройки") and hasClickAction()))
            tap(compose.onNode(hasText("Пётр") and hasClickAction()))
            open()
            // Only the second account exists now; deleting it with its own password empties the
            // store again.
            assertEquals(1, server.store.users.size)
            enter(AppHarness.PASSWORD) { server.store.users.isEmpty() }
            compose.waitForText("Аккаунт и все его данные удалены с сервера.")
        }
    }

    @Test
    fun privacyLinkOpensTheServerPage() {
        AppHarness.signedIn(server)
        openSettings().use {
            tapText("Политика конфиденциальности")
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The link must open an ACTION_VIEW intent for the privacy page on StandInServer.HOST
            // over https.
            assertEquals("https://${StandInServer.HOST}/privacy", view.dataString)
        }
    }
}
