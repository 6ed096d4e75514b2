/*
 * Exercises the app's ServerSession against StandInServer without any UI. It covers registration
 * and login, access-token refresh with refresh-token rotation, and server errors mapped to
 * ApiError. It also covers the sign-out after a rejected refresh, sealed token storage, and the
 * overview and calendar built from created portfolios. Each test starts a fresh server and calls
 * AppHarness.online first. A new AppContainer(app) plays the part of a restarted app reading what
 * the first container stored.
 */
package com.privinia.ivest_control.data

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privinia.ivest_control.AppContainer
import com.privinia.ivest_control.AppHarness
import com.privinia.ivest_control.AppHarness.EMAIL
import com.privinia.ivest_control.AppHarness.PASSWORD
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.DepositRequest
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.data.repo.Logos
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StandInServer

/** The app's ServerSession (as AppContainer builds it) against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class ServerSessionTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = AppHarness.host()
    }

    private lateinit var server: StandInServer
    private val app get() = AppHarness.app
    private val session get() = app.container.session

    @Before fun start() {
        server = StandInServer.start()
        AppHarness.online()
    }

    @After fun stop() = server.close()

    /**
     * single() fails unless the server holds exactly one session; the value returned is that
     * session's refresh token.
     */
    private fun serverRefresh() = server.store.sessions.single().refresh

    /** The sealed entries of the token store, as they lie in the prefs file. */
    private fun tokenPrefs() = app.getSharedPreferences("invest_session", Context.MODE_PRIVATE).all

    @Test
    fun registerLoginAndAnAuthenticatedCall() = runBlocking {
        // Registration alone does not sign in: AppHarness.confirm(server) confirms the account
        // before login.
        session.register(EMAIL, PASSWORD, "Иван")
        AppHarness.confirm(server)
        assertEquals("Иван", session.login(EMAIL, PASSWORD).name)
        assertTrue(session.signedIn())
        // A new account has no portfolios, and the call succeeding shows the access token is
        // accepted.
        assertEquals(emptyList<Any>(), session.portfolios())
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheNewRefreshTokenKept() = runBlocking {
        AppHarness.signedIn(server)
        val first = serverRefresh()
        // With access tokens expired, portfolios() still returns, so the session refreshed; the
        // server's refresh token has changed, that is, it was rotated.
        server.store.expireAccessTokens()
        assertEquals(emptyList<Any>(), session.portfolios())
        assertNotEquals(first, serverRefresh())
        // The rotated token is the one a new start would restore from.
        assertEquals("Иван", AppContainer(app).session.restore(EMAIL)?.name)
    }

    @Test
    fun serverErrorBecomesApiErrorWithItsCodeAndDetail() = runBlocking {
        session.register(EMAIL, PASSWORD, "Иван")
        // runCatching turns the failed login into its exception, and the cast fails the test if it
        // is not an ApiError.
        val e = runCatching { session.login(EMAIL, "Wrong-Horse-42") }.exceptionOrNull() as ApiError
        assertEquals("invalid_credentials", e.code)
        // status is the HTTP 401, and detail is the server's message meant for people.
        assertEquals(401, e.status)
        assertEquals("Неверный email или пароль", e.detail)
    }

    @Test
    fun rejectedRefreshEndsTheSessionAndForgetsTheStoredToken() = runBlocking {
        AppHarness.signedIn(server)
        server.store.sessions.clear() // revoked on the server (e.g. logged out elsewhere)
        // This call has to refresh, the server rejects the refresh, and the error reports the
        // session as expired.
        val e = runCatching { session.portfolios() }.exceptionOrNull() as ApiError
        assertEquals("invalid_refresh_token", e.code)
        assertTrue(e.isSessionExpired())
        assertFalse(session.signedIn())
        // Ending the session empties the invest_session prefs, and a new container has nothing to
        // restore.
        assertTrue(tokenPrefs().isEmpty())
        assertNull(AppContainer(app).session.restore(EMAIL))
    }

    @Test
    fun refreshTokenIsSealedAtRestAndANewContainerRestoresTheSession() = runBlocking {
        AppHarness.signedIn(server)
        val token = serverRefresh()
        // values.single(): the prefs hold one string entry, and it contains neither the raw
        // refresh token nor the email.
        val stored = tokenPrefs().values.single() as String
        assertFalse(token in stored || EMAIL in stored)
        // Nowhere in the app's files either (prefs, DataStore).
        val files = app.dataDir.walk().filter { it.isFile }.map { String(it.readBytes(), Charsets.ISO_8859_1) }.toList()
        // Files are read as ISO_8859_1, one char per byte, so any ASCII text in them shows as is.
        // The sealed value is found somewhere, and the raw token nowhere.
        assertTrue(files.any { stored in it } && files.none { token in it })
        // A second container restores from the sealed entry and can call the server at once.
        val restored = AppContainer(app).session
        assertEquals("Иван", restored.restore(EMAIL)?.name)
        assertTrue(restored.signedIn())
        assertEquals(emptyList<Any>(), restored.portfolios())
    }

    @Test
    fun portfolioTradeAndDepositShowInOverviewAndCalendar() = runBlocking {
        AppHarness.signedIn(server)
        val today = LocalDate.now()
        // Ten shares bought at 250 three days ago: 10 × 250 = 2 500, the first portfolio's value
        // below.
        val shares = session.createPortfolio("Акции", "manual", null, "broker")
        session.addTrade(shares.id, TradeRequest(today.minusDays(3).toString(), "buy", "SBER", 10.0, 250.0))
        val bank = session.createPortfolio("Банк", "bank", null, "broker")
        // 100 000 at 12%, opened a month ago and closing in five months. It has accrued, so its
        // row value exceeds 100 000, and the calendar lists interest and then deposit_end for it.
        session.addDeposit(bank.id, DepositRequest("Вклад", 100_000.0, rate = 12.0,
            opened = today.minusMonths(1).toString(), closes = today.plusMonths(5).toString()))

        val o = session.overview("day", false)
        // Here the portfolios come back in creation order.
        assertEquals(listOf(shares.id, bank.id), o.portfolios.map { it.id })
        assertEquals(2500.0, o.portfolios[0].value!!, 0.001)
        // The rows of the "all" group, keyed by section: "shares" and "deposits" are used below.
        val groups = o.groups.getValue("all").associateBy { it.key }
        val sber = groups.getValue("shares").rows.single()
        assertEquals(listOf("SBER", 10.0, 250.0, 2500.0), listOf(sber.ticker, sber.qty, sber.price, sber.value))
        // The logo the row shows is the one the server named, on the app's own server.
        assertEquals("${session.serverUrl}/logos/SBER.png", o.logos.getValue("SBER").url)
        // Logos.isAllowed must accept the logo URL served by the app's own server.
        assertTrue(Logos.isAllowed(o.logos.getValue("SBER").url, session.serverUrl))
        val deposit = groups.getValue("deposits").rows.single()
        assertTrue(deposit.value > 100_000.0 && deposit.deposit != null)

        val kinds = session.calendar(false).rows.filter { it.name == "Вклад" }.map { it.kind }
        assertEquals(listOf("interest", "deposit_end"), kinds)
    }
}
