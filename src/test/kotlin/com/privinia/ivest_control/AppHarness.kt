package com.privinia.ivest_control

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import androidx.test.core.app.ApplicationProvider
import com.privinia.ivest_control.data.api.ApiError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.StandInServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Test helper: the host set up as the README's start does (keystore stand-in, trust in the
 * stand-in server's CA), and the app started through MainActivity.
 */
object AppHarness {
    /** Before Robolectric makes the Application, which builds the app's HTTP client. */
    fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.trust()
    }

    val app: InvestApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts MainActivity with the app's animations switched off in its settings, as a user can:
     * the login logo's endless animation would otherwise keep Robolectric's main looper busy.
     */
    fun launch(): ActivityScenario<MainActivity> {
        online()
        runBlocking { app.container.settings.update { it.copy(animations = false) } }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    const val EMAIL = "user@example.com"
    const val PASSWORD = "Correct-Horse-42"

    /**
     * A registered user signed in earlier, as after a login: the refresh token is in the app's
     * token store and the e-mail in its settings, so the next start restores the session.
     */
    fun signedIn(server: StandInServer, email: String = EMAIL) = runBlocking {
        online()
        val session = app.container.session
        session.register(email, PASSWORD, "Иван")
        confirm(server, email)
        session.login(email, PASSWORD)
        app.container.settings.update { it.copy(lastEmail = email) }
    }

    /** Opens the newest confirmation link that the stand-in "mailed" to [email], as from the letter. */
    fun confirm(server: StandInServer, email: String = EMAIL) {
        val link = synchronized(server.store) { server.store.mails.last { it.email == email }.link }
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { check(it.isSuccessful) { it.toString() } }
    }

    /** The device is on a network with internet access, as a phone would be. */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs [n] frames (and what the main looper has due), giving background work real time too. */
    fun frames(n: Int = 1) = repeat(n) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** Runs frames until [cond] holds, at most [frames] of them; fails the test if it never does. */
    fun until(frames: Int = 600, cond: () -> Boolean) {
        repeat(frames) { if (cond()) return; frames() }
        throw AssertionError("condition not met")
    }

    /**
     * Frames paced by a clock of their own, as a phone's display gives them: for use after launch
     * while a Compose popup (a menu) is open. A popup asks for a frame on every frame; Robolectric's
     * unpaused Choreographer moves the clock on and runs each at once, so an idle never ends. Here
     * the Choreographer waits for the clock, and a thread moves it on 16 ms every 40 ms.
     */
    fun ticking(): AutoCloseable {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(true)
        val stop = AtomicBoolean(false)
        val ticker = thread(isDaemon = true) {
            while (!stop.get()) { Thread.sleep(40); ShadowSystemClock.advanceBy(Duration.ofMillis(16)) }
        }
        return AutoCloseable { stop.set(true); ticker.join(); ShadowChoreographer.setPaused(false) }
    }

    /**
     * A server call that first fails at once for want of a network, then waits for [release] before
     * it goes through; [calls] counts the calls made.
     */
    class FailOnceThenHeld {
        val calls = AtomicInteger()
        private val gate = CompletableDeferred<Unit>()
        fun release() = gate.complete(Unit)
        suspend fun <T> call(real: suspend () -> T): T {
            if (calls.incrementAndGet() == 1) throw ApiError("network", ApiError.NO_CONNECTION)
            gate.await()
            return real()
        }
    }

    /** The form field labelled [label]: typed into, as from the keyboard. */
    fun ComposeTestRule.type(label: String, text: String) {
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        frames(3)
    }

    fun ComposeTestRule.waitForText(text: String, frames: Int = 600) {
        repeat(frames) {
            if (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            frames()
        }
        throw AssertionError("No \"$text\" on screen:\n" + onAllNodes(isRoot()).printToString(maxDepth = 100))
    }
}
