/*
 * Checks which first screen MainActivity shows at launch. Without a stored session it shows the
 * login page with its register link. With a session set up through AppHarness.signedIn before
 * launch, it shows the main shell, recognised by its "Настройки" text. Each test starts its own
 * StandInServer and closes it afterwards.
 */
package com.privinia.ivest_control

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppHarness.waitForText
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StandInServer

@RunWith(AndroidJUnit4::class)
class StartTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.close()

    @Test
    fun withoutSavedSessionTheLoginPageShows() {
        AppHarness.launch().use {
            compose.waitForText("Войти")
            compose.onNodeWithText("Зарегистрироваться", substring = true).assertExists()
        }
    }

    @Test
    fun savedSessionSkipsTheLoginPage() {
        // The sign-in happens before the launch, so the start finds a session and goes past the
        // login page.
        AppHarness.signedIn(server)
        AppHarness.launch().use {
            compose.waitForText("Настройки")
        }
    }
}
