/*
 * Runs the login and registration page inside MainActivity against StandInServer, and checks that
 * the page draws differently in the dark and light themes. Text fields are addressed by their
 * order on the page, and taps are performClick followed by five frames. Server effects are read
 * straight from server.store: users, sessions and sent mails. Colours come from a Text's layout
 * result and from a screenshot of the window drawn into a Bitmap.
 */
package com.privinia.ivest_control.login

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.EMAIL
import com.privinia.ivest_control.AppHarness.PASSWORD
import com.privinia.ivest_control.AppHarness.waitForText
import com.privinia.ivest_control.data.settings.ThemeMode
import com.privinia.ivest_control.ui.theme.DarkInvestColors
import com.privinia.ivest_control.ui.theme.LightInvestColors
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import stubs.server.Store

/** Login page jobs through MainActivity against the stand-in server (issue 7), and its themes (issue 6). */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    /** The n-th text field on the page (login: email, password; register: name, email, password, again). */
    private fun field(n: Int) = compose.onAllNodes(hasSetTextAction())[n]

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        AppHarness.frames(5)
    }

    @Test
    fun registerThenForgotPassword() {
        AppHarness.launch().use {
            compose.waitForText("Войти")
            click("Зарегистрироваться")
            // The rules come from the server (its text, not the built-in default).
            compose.waitForText("частых паролей")
            field(0).performTextInput("Иван")
            field(1).performTextInput(EMAIL)
            field(2).performTextInput(PASSWORD)
            // The confirmation differs by one "x", so the page must refuse it.
            field(3).performTextInput(PASSWORD + "x")
            click("Зарегистрироваться")
            compose.waitForText("Пароли не совпадают")
            // No user exists on the server, so the mismatch was caught on the page.
            assertTrue(server.store.users.isEmpty())

            // performTextReplacement swaps the whole confirmation instead of appending to it.
            field(3).performTextReplacement(PASSWORD)
            click("Зарегистрироваться")
            // Only the first 40 characters of the server's Store.REGISTERED text are awaited.
            compose.waitForText(Store.REGISTERED.take(40))
            // The message is drawn in the up colour of whichever of the two themes is active.
            assertTrue(textColor(Store.REGISTERED.take(40)) in setOf(DarkInvestColors.up, LightInvestColors.up))
            compose.onNodeWithText("Войти").assertExists()
            // The page is back on login, with the new email already in a field.
            compose.onNode(hasSetTextAction() and hasText(EMAIL)).assertExists()
            // The server holds exactly this one user.
            assertEquals(listOf(EMAIL), server.store.users.map { it.email })

            click("Забыли пароль?")
            compose.waitForText("Отправить ссылку")
            click("Отправить ссылку")
            compose.waitForText(Store.MAIL_SENT.take(40))
        }
    }

    @Test
    fun loginChecksEmailThenShowsServerErrorsThenConfirmedReachesMain() {
        AppHarness.online()
        // Registered through the session and not confirmed, so the later right-password login is
        // refused as unverified.
        runBlocking { AppHarness.app.container.session.register(EMAIL, PASSWORD, "Иван") }
        AppHarness.launch().use {
            compose.waitForText("Войти")
            // An email without a dotted domain fails on the page, so no session appears on the
            // server.
            field(0).performTextInput("user@example")
            field(1).performTextInput(PASSWORD + "x")
            click("Войти")
            compose.waitForText("Проверьте email")
            assertTrue(server.store.sessions.isEmpty())

            field(0).performTextReplacement(EMAIL)
            click("Войти")
            // The right email with the wrong password gets the server's message.
            compose.waitForText("Неверный email или пароль")

            // Not confirmed yet: the server's message and a new letter on request.
            field(1).performTextReplacement(PASSWORD)
            click("Войти")
            compose.waitForText(Store.NOT_VERIFIED.take(40))
            click("Отправить письмо подтверждения ещё раз")
            compose.waitForText(Store.MAIL_SENT.take(40))
            // Two mails: one earlier and the one just asked for.
            assertEquals(2, server.store.mails.size)
            AppHarness.confirm(server)
            click("Войти")
            compose.waitForText("Настройки")
            // A successful login keeps the email in settings as lastEmail.
            assertEquals(EMAIL, runBlocking { AppHarness.app.container.settings.current().lastEmail })
        }
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the screenshot pixels below
     * depend on the theme.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun loginScreenDrawsInBothThemes() {
        // For each mode but SYSTEM, set it in settings, launch, and keep one pixel at x = 2,
        // halfway down the window.
        val corner = ThemeMode.entries.filter { it != ThemeMode.SYSTEM }.associateWith { mode ->
            runBlocking { AppHarness.app.container.settings.update { it.copy(theme = mode) } }
            AppHarness.launch().use { scenario ->
                compose.waitForText("Войти")
                var shot: Bitmap? = null
                scenario.onActivity { shot = screenshot(it.window.decorView, "login-${mode.name.lowercase()}") }
                // The pixel as an ARGB Int becomes the map value for that mode.
                shot!!.getPixel(2, shot!!.height / 2)
            }
        }
        // The map's text is the failure message, so both colours show if they are equal.
        assertTrue(corner.toString(), corner[ThemeMode.DARK] != corner[ThemeMode.LIGHT])
    }

    /** The colour a Text is drawn in, from its layout. */
    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout, and single() requires exactly
        // one.
        compose.onNodeWithText(text, substring = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    private fun screenshot(view: android.view.View, name: String): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Written to the directory named by the build.dir system property, or "target" when it is
        // unset, under the mode's name.
        val dir = File(System.getProperty("build.dir") ?: "target").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
