/*
 * Talks to a JSON HTTP server for one signed-in user. It keeps an access token and a refresh token
 * in memory and persists the refresh token through a store keyed by the normalized base URL and
 * email. Endpoint methods build a body and go through call, then request, then send. Request gets
 * a token from accessToken, sends, retries once on 401 with a forced refresh, and call decodes the
 * reply. Token fields change under one mutex in login, restore, logout, deleteAccount and the
 * refresh path, while volatile fields let readers outside the lock see current values.
 */
package com.privinia.ivest_control.data.api

import com.privinia.ivest_control.data.dto.BrokerDto
import com.privinia.ivest_control.data.dto.BrokerTradesDto
import com.privinia.ivest_control.data.dto.CalendarDto
import com.privinia.ivest_control.data.dto.CreatePortfolioRequest
import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.data.dto.DepositRequest
import com.privinia.ivest_control.data.dto.EmailRequest
import com.privinia.ivest_control.data.dto.HealthDto
import com.privinia.ivest_control.data.dto.ImportResultDto
import com.privinia.ivest_control.data.dto.InstrumentDto
import com.privinia.ivest_control.data.dto.LoginRequest
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.dto.MessageDto
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.data.dto.PasswordRequest
import com.privinia.ivest_control.data.dto.PasswordRulesDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.dto.RefreshRequest
import com.privinia.ivest_control.data.dto.RegisterRequest
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.dto.TokensDto
import com.privinia.ivest_control.data.dto.TradeDto
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.data.dto.UpdatePortfolioRequest
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.repo.Logos
import com.privinia.ivest_control.data.session.RefreshTokenStore
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client for the Invest Control server (JSON bodies).
 *
 * Holds the access/refresh token pair, renews the access token shortly before
 * it expires and persists the refresh token per account in [RefreshTokenStore].
 * Every failure is turned into [ApiError] with a Russian message.
 */
class ApiClient(
    baseUrl: String,
    private val store: RefreshTokenStore,
    private val deviceName: String,
    allowCleartext: Boolean = false,
    private val timeouts: Timeouts = Timeouts(),
    http: OkHttpClient? = null,
    private val log: ((String) -> Unit)? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Every request URL is this value concatenated with a path that starts with a slash, and the
    // store account key is derived from it too.
    val baseUrl: String = ServerUrl.normalize(baseUrl, allowCleartext)

    // An injected client is used as given. send never changes it and only derives per-call copies
    // with newBuilder, which share its connection pool and dispatcher.
    private val http: OkHttpClient = http
        ?: HttpClients.create(timeouts = timeouts, log = log, allowCleartext = allowCleartext)

    // Serializes token changes. accessToken holds it across the refresh exchange, so concurrent
    // callers that need a refresh wait and then reuse the new token instead of each sending a
    // refresh. Kotlin's Mutex is not reentrant, so code holding it must not call accessToken.
    private val mutex = Mutex()

    // Empty means no usable access token, which makes accessToken refresh.
    @Volatile
    private var access: String = ""

    // Empty means signed out. loggedIn, signedIn and signedInAs test only this field.
    @Volatile
    private var refresh: String = ""

    /** Monotonic clock time at which [access] expires. */
    @Volatile
    private var accessUntilMs: Long = 0L

    /** Currently signed-in user (populated by login or restore). */
    @Volatile
    var user: UserDto? = null
        // Set by takeTokens when a token reply carries a user and by restore from me(). Cleared by
        // logout and deleteAccount.
        private set

    /** Login under which the refresh token is persisted. */
    @Volatile
    var email: String = ""
        // Kept trimmed and lowercased so signedInAs comparisons and the store key do not depend on
        // the caller's casing or spacing.
        private set

    val loggedIn: Boolean
        get() = refresh.isNotEmpty()

    fun signedIn(): Boolean = refresh.isNotEmpty()

    fun signedInAs(email: String): Boolean =
        refresh.isNotEmpty() && this.email == email.trim().lowercase()

    /**
     * A valid access token, refreshed when missing, about to expire or [forceRefresh]ed.
     * [stale] is the token the server rejected.
     */
    internal suspend fun accessToken(forceRefresh: Boolean = false, stale: String? = null): String =
        mutex.withLock {
            // Fails before any network traffic. A 401 thrown here from request is not retried,
            // because the retry only looks at the status of a sent response.
            if (refresh.isEmpty()) throw ApiError("not_logged_in", "Нужно войти", 401)
            // Another caller has already replaced the rejected token.
            if (forceRefresh && stale != null && access != stale) return@withLock access
            // Example: with expiresIn 900 taken at clock 1,000,000 ms, accessUntilMs is 1,900,000
            // and the cached token is reused only while the clock reads below 1,840,000. If
            // expiresIn is 60 or less, every call refreshes.
            if (!forceRefresh && access.isNotEmpty() && clockMs() < accessUntilMs - REFRESH_AHEAD_MS) {
                return@withLock access
            }
            // Runs to completion even if the caller is cancelled.
            withContext(io + NonCancellable) {
                // Calls send directly, with no bearer token and without request's 401 retry, so a
                // rejected refresh cannot recurse into accessToken.
                val result = send("POST", "/auth/refresh", json(RefreshRequest.serializer(), RefreshRequest(refresh)),
                    emptyMap(), null, timeouts.normalMs, oneShot = true)
                if (result.status in 200..299) {
                    // A 2xx reply with no body is decoded from an empty string, which fails and
                    // becomes bad_response.
                    takeTokens(decode(TokensDto.serializer(), result.body ?: "", "POST /auth/refresh"))
                    return@withContext
                }
                val error = ApiError.fromResponse(result.status, result.body)
                // Only a 401 wipes the session. Other statuses and network errors keep the refresh
                // token so a later call can try again.
                if (result.status == 401) {
                    forgetStored()
                    access = ""
                    refresh = ""
                }
                throw error
            }
            // Reached only when the block above returned normally after takeTokens stored a new
            // token.
            access
        }

    // Callers hold the mutex and run on io because store.save may block. Email is updated before
    // account() is computed, so the token is saved under the email from the reply when one is
    // present.
    private fun takeTokens(tokens: TokensDto) {
        access = tokens.accessToken
        // expiresIn is in seconds. The deadline is on the same clock that accessToken and
        // currentAccess compare against.
        accessUntilMs = clockMs() + tokens.expiresIn * 1000L
        refresh = tokens.refreshToken
        val user = tokens.user
        if (user != null) {
            this.user = user
            if (user.email.isNotBlank()) {
                email = user.email.trim().lowercase()
            }
        }
        // Nothing is persisted while email is empty. A failed save is only logged, and the session
        // continues in memory.
        if (email.isNotEmpty() && !store.save(account(), refresh)) {
            log?.invoke("session: refresh token not persisted")
        }
    }

    // Same key that restore uses to load.
    private fun account(): String = RefreshTokenStore.account(baseUrl, email)

    // Store failures are swallowed so the in-memory clearing that follows still happens. This is a
    // no-op while no email is known.
    private fun forgetStored() {
        if (email.isNotEmpty()) {
            runCatching { store.delete(account()) }
        }
    }

    // Uses auth = false, so no bearer is sent and a 401 for bad credentials is thrown from request
    // without any refresh attempt.
    suspend fun login(email: String, password: String): UserDto {
        val body = json(LoginRequest.serializer(), LoginRequest(email, password, deviceName))
        val raw = request(method = "POST", path = "/auth/login", body = body, auth = false)
            ?: throw badResponse("POST /auth/login: empty body")
        val tokens = decode(TokensDto.serializer(), raw, "POST /auth/login")
        mutex.withLock {
            this.email = email.trim().lowercase()
            withContext(io) { takeTokens(tokens) }
        }
        // Falls back to a user built from the normalized email.
        return user ?: UserDto(email = this.email)
    }

    /** Resumes the saved session of [email]; false when nothing is saved. */
    suspend fun restore(email: String): Boolean {
        // Loads before taking the mutex, and the blocking store read runs on io.
        val saved = withContext(io) { store.load(RefreshTokenStore.account(baseUrl, email)) }
        if (saved.isNullOrEmpty()) return false
        // Installs the saved refresh token and clears access so the forced refresh below must
        // contact the server.
        mutex.withLock {
            this.email = email.trim().lowercase()
            refresh = saved
            access = ""
        }
        try {
            // Validates the saved token at once, then loads the user. Each call can fail on its
            // own.
            accessToken(forceRefresh = true)
            user = me()
            return true
        } catch (e: ApiError) {
            // Errors other than 401, such as offline or timeout, propagate while the restored
            // refresh token stays in memory, so signedIn() remains true.
            if (e.status != 401) throw e
            // Also covers a 401 from me(), which accessToken's own 401 handling does not see.
            mutex.withLock {
                withContext(io) { forgetStored() }
                access = ""
                refresh = ""
            }
            throw e
        }
    }

    // Local state and the stored token are cleared under the lock first. Revocation then uses the
    // old token outside the lock, with auth = false so no refresh is attempted.
    suspend fun logout() {
        val old = mutex.withLock {
            val old = refresh
            refresh = ""
            access = ""
            withContext(io) { forgetStored() }
            old
        }
        // Cleared outside the mutex, like every other write to user.
        user = null
        if (old.isNotEmpty()) {
            try {
                request(method = "POST", path = "/auth/logout",
                    body = json(RefreshRequest.serializer(), RefreshRequest(old)), auth = false)
            } catch (_: ApiError) {
                // Server-side revocation is best-effort; local state is already cleared.
            }
        }
    }

    // --- health ---
    suspend fun health(): HealthDto =
        call(HealthDto.serializer(), "GET", "/health", auth = false, timeoutMs = timeouts.healthMs)

    // Uses the short health timeout, as health() does.
    suspend fun passwordRules(): PasswordRulesDto =
        call(PasswordRulesDto.serializer(), "GET", "/auth/password/rules", auth = false,
            timeoutMs = timeouts.healthMs)

    // --- account ---
    suspend fun register(email: String, password: String, name: String = ""): MessageDto {
        // An empty name is sent as null.
        val body = investJson.encodeToString(RegisterRequest.serializer(),
            RegisterRequest(email, password, name.ifEmpty { null }))
        return call(MessageDto.serializer(), "POST", "/auth/register", body, auth = false)
    }

    suspend fun resendVerification(email: String): MessageDto =
        call(MessageDto.serializer(), "POST", "/auth/verify/resend",
            json(EmailRequest.serializer(), EmailRequest(email)), auth = false)

    suspend fun forgotPassword(email: String): MessageDto =
        call(MessageDto.serializer(), "POST", "/auth/password/forgot",
            json(EmailRequest.serializer(), EmailRequest(email)), auth = false)

    /** The current user from /me. */
    suspend fun me(): UserDto = call(UserDto.serializer(), "GET", "/me")

    // Local state is cleared only after the DELETE succeeds. If it throws, the session and the
    // stored token are kept.
    suspend fun deleteAccount(password: String) {
        request(method = "DELETE", path = "/me",
            body = json(PasswordRequest.serializer(), PasswordRequest(password)))
        mutex.withLock {
            withContext(io) { forgetStored() }
            access = ""
            refresh = ""
        }
        user = null
    }

    // --- brokers & portfolios ---
    suspend fun brokers(): List<BrokerDto> =
        call(ListSerializer(BrokerDto.serializer()), "GET", "/brokers", auth = false)

    // Sends a bearer token, unlike brokers().
    suspend fun portfolios(): List<PortfolioDto> =
        call(ListSerializer(PortfolioDto.serializer()), "GET", "/portfolios")

    // Note that the request constructor takes brand before taxRegime, which is not the parameter
    // order of this method.
    suspend fun createPortfolio(
        name: String, broker: String, token: String?,
        taxRegime: String = "broker", brand: String? = null,
    ): PortfolioDto {
        // Arguments are positional, so they must follow the constructor's order.
        val body = investJson.encodeToString(CreatePortfolioRequest.serializer(),
            CreatePortfolioRequest(name, broker, brand, taxRegime, token))
        return call(PortfolioDto.serializer(), "POST", "/portfolios", body,
            timeoutMs = timeouts.portfolioMs)
    }

    // Only fields set in changes are whatever UpdatePortfolioRequest's serializer emits.
    suspend fun updatePortfolio(id: Long, changes: UpdatePortfolioRequest): PortfolioDto {
        val body = investJson.encodeToString(UpdatePortfolioRequest.serializer(), changes)
        return call(PortfolioDto.serializer(), "PATCH", "/portfolios/$id", body,
            timeoutMs = timeouts.portfolioMs)
    }

    // Any reply body is ignored. Only a non-2xx status throws.
    suspend fun deletePortfolio(id: Long) {
        request(method = "DELETE", path = "/portfolios/$id")
    }

    // --- manual trades ---
    suspend fun trades(portfolioId: Long): List<TradeDto> =
        call(ListSerializer(TradeDto.serializer()), "GET", "/portfolios/$portfolioId/trades")

    /** Broker operations, optionally only those before [before]. */
    suspend fun brokerTrades(portfolioId: Long, before: String?): BrokerTradesDto =
        call(BrokerTradesDto.serializer(), "GET", "/portfolios/$portfolioId/broker-trades",
            query = if (before.isNullOrEmpty()) emptyMap() else mapOf("before" to before),
            timeoutMs = timeouts.portfolioMs)

    // The reply is the created trade as the server returns it.
    suspend fun addTrade(portfolioId: Long, trade: TradeRequest): TradeDto {
        val body = investJson.encodeToString(TradeRequest.serializer(), trade)
        return call(TradeDto.serializer(), "POST", "/portfolios/$portfolioId/trades", body)
    }

    // Throws on non-2xx, and the body is discarded.
    suspend fun deleteTrade(portfolioId: Long, tradeId: Long) {
        request(method = "DELETE", path = "/portfolios/$portfolioId/trades/$tradeId")
    }

    // --- deposits ---
    suspend fun deposits(portfolioId: Long): List<DepositDto> =
        call(ListSerializer(DepositDto.serializer()), "GET", "/portfolios/$portfolioId/deposits")

    // Returns the stored deposit decoded from the reply.
    suspend fun addDeposit(portfolioId: Long, deposit: DepositRequest): DepositDto {
        val body = investJson.encodeToString(DepositRequest.serializer(), deposit)
        return call(DepositDto.serializer(), "POST", "/portfolios/$portfolioId/deposits", body)
    }

    // Uses PUT, so the whole DepositRequest replaces the deposit.
    suspend fun updateDeposit(portfolioId: Long, depositId: Long, deposit: DepositRequest): DepositDto {
        val body = investJson.encodeToString(DepositRequest.serializer(), deposit)
        return call(DepositDto.serializer(), "PUT",
            "/portfolios/$portfolioId/deposits/$depositId", body)
    }

    // Same contract as deleteTrade: only the status matters.
    suspend fun deleteDeposit(portfolioId: Long, depositId: Long) {
        request(method = "DELETE", path = "/portfolios/$portfolioId/deposits/$depositId")
    }

    /** Broker report import: raw file bytes, with file name and mode in the query. */
    suspend fun importTrades(portfolioId: Long, data: ByteArray, filename: String, replace: Boolean): ImportResultDto =
        call(ImportResultDto.serializer(), "POST", "/portfolios/$portfolioId/import",
            query = mapOf("filename" to filename.take(200),
                "mode" to if (replace) "replace" else "append"),
            timeoutMs = timeouts.portfolioMs, rawBody = data)

    /** Remove the broker token, returning the updated portfolio. */
    suspend fun deleteToken(portfolioId: Long): PortfolioDto =
        call(PortfolioDto.serializer(), "DELETE", "/portfolios/$portfolioId/token", timeoutMs = timeouts.portfolioMs)

    // POST without a body; send substitutes EMPTY_BODY.
    suspend fun tradesFromPositions(portfolioId: Long): List<TradeDto> =
        call(ListSerializer(TradeDto.serializer()), "POST",
            "/portfolios/$portfolioId/trades/from-positions", timeoutMs = timeouts.portfolioMs)

    // --- market ---
    /** Logos for the given tickers, with URLs resolved against [baseUrl]. */
    suspend fun tickerLogos(tickers: List<String>): Map<String, LogoDto> =
        ownLogos(call(
            MapSerializer(String.serializer(), LogoDto.serializer()),
            "GET", "/market/logos",
            query = mapOf("tickers" to tickers.joinToString(",")),
        ))

    /** Instrument search by [query]. */
    suspend fun instruments(query: String): List<InstrumentDto> =
        call(ListSerializer(InstrumentDto.serializer()), "GET", "/market/instruments",
            query = mapOf("query" to query))

    // The refresh flag travels as the text "true" or "false".
    suspend fun overview(period: String = "day", refresh: Boolean = false): OverviewDto {
        val overview = call(OverviewDto.serializer(), "GET", "/market/overview",
            query = mapOf("period" to period, "refresh" to refresh.toString()),
            timeoutMs = timeouts.overviewMs)
        // Logo URLs in the reply are replaced by URLs built from this client's baseUrl.
        return overview.copy(logos = ownLogos(overview.logos))
    }

    /** Sets each logo's url to the absolute URL of its path on this server. */
    private fun ownLogos(logos: Map<String, LogoDto>): Map<String, LogoDto> =
        logos.mapValues { (_, logo) ->
            logo.copy(url = Logos.urlFor(baseUrl, logo.path))
        }

    /** The access token while it is still valid, else null. */
    fun currentAccess(): String? {
        // Unlike accessToken, this applies no REFRESH_AHEAD_MS margin, never refreshes and reads
        // without the lock.
        val token = access
        return if (token.isNotEmpty() && clockMs() < accessUntilMs) token else null
    }

    /** Requests a portfolio report in [format], optionally for one portfolio. */
    suspend fun report(format: String, portfolioId: Long?): ReportDto =
        call(ReportDto.serializer(), "GET", "/reports/portfolio",
            query = buildMap {
                // The format string is passed through unchecked.
                put("format", format)
                // The parameter is left out entirely when portfolioId is null.
                if (portfolioId != null) put("portfolio_id", portfolioId.toString())
            },
            timeoutMs = timeouts.calendarMs)

    // Shares calendarMs with report().
    suspend fun calendar(refresh: Boolean = false): CalendarDto =
        call(CalendarDto.serializer(), "GET", "/market/calendar",
            query = mapOf("refresh" to refresh.toString()), timeoutMs = timeouts.calendarMs)

    // --- transport ---

    /** Status and body of one HTTP exchange. */
    internal class HttpResult(val status: Int, val body: String?)

    /** One HTTP exchange; network failures become [ApiError]. */
    internal suspend fun send(
        method: String,
        path: String,
        body: String?,
        query: Map<String, String>,
        token: String?,
        timeoutMs: Long,
        oneShot: Boolean = false,
        rawBody: ByteArray? = null,
    ): HttpResult {
        // Checked before any URL or body is built, so an offline call costs nothing and reports a
        // network error.
        if (!NetworkState.isOnline()) {
            log?.invoke("$method $path skipped: offline")
            throw ApiError("network",
                "Нет связи с сервером. Проверьте подключение к интернету и попробуйте ещё раз",
                tech = "$baseUrl: offline")
        }
        // addQueryParameter percent-encodes keys and values. toHttpUrl throws
        // IllegalArgumentException for a malformed URL, and this method does not convert it.
        val url = ("$baseUrl$path").toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        // rawBody takes precedence when both bodies are given. Bodies are rebuilt on each send, so
        // request's retry gets a fresh one-shot body.
        val requestBody = when {
            rawBody != null -> rawBody.toRequestBody(OCTET_TYPE)
            body != null -> body.toRequestBody(JSON_TYPE)
                .let { if (oneShot) OneShotBody(it) else it }
            else -> null
        }
        // Attached as a request tag. After a failure, its connected flag decides between timeout
        // and network error.
        val mark = ConnectionMark()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply {
                if (token != null) header("Authorization", "Bearer $token")
            }
            // OkHttp rejects a null body for POST and PATCH.
            .method(method, requestBody ?: if (method == "POST" || method == "PATCH") EMPTY_BODY else null)
            .tag(ConnectionMark::class.java, mark)
            .build()
        // Example: with timeoutMs 30,000 and connectMs 10,000, reads and writes may each stall for
        // 30 s and the whole call is capped at 40 s.
        val perCall = http.newBuilder()
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs + timeouts.connectMs, TimeUnit.MILLISECONDS)
            .build()
        try {
            return perCall.newCall(request).await()
        } catch (e: IOException) {
            val tech = "$baseUrl: ${e.javaClass.simpleName}"
            log?.invoke("$method $path failed: ${e.javaClass.simpleName}")
            // An interrupted read after the mark reports a connection counts as a slow server. The
            // same exception before that counts as no connectivity.
            if (e is InterruptedIOException && mark.connected) throw ApiError(
                "timeout",
                "Сервер долго не отвечает. Попробуйте ещё раз через минуту",
                tech = tech,
            )
            throw ApiError(
                "network",
                "Нет связи с сервером. Проверьте подключение к интернету и попробуйте ещё раз",
                tech = tech,
            )
        }
    }

    /** Await an OkHttp call without blocking a thread; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): HttpResult = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        // Non-blocking: callbacks run on OkHttp's dispatcher threads and resume the coroutine from
        // there.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            // The body is read and closed inside the callback. A read failure, including an
            // oversized body, reaches the awaiting coroutine as an exception.
            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use { HttpResult(it.code, it.readLimited()) }
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                    return
                }
                cont.resume(result)
            }
        })
    }

    /** Reads the body as text, refusing bodies over [MAX_BODY_BYTES]; null when empty. */
    @Throws(ApiError::class, IOException::class)
    internal fun Response.readLimited(): String? {
        val source = body.source()
        // request(n) is true once n bytes are buffered. Asking for one byte past the cap lets a
        // body of exactly 32 MiB pass and rejects anything longer, while buffering at most cap + 1
        // bytes.
        if (source.request(MAX_BODY_BYTES + 1)) throw badResponse("response body too large")
        // When request returned false, the source is exhausted and the whole body is already in
        // the buffer.
        val text = source.buffer.readUtf8()
        // An empty body becomes null, which call reports as bad_response and request returns as
        // is.
        return text.ifEmpty { null }
    }

    /** Error for a reply the client cannot use. */
    private fun badResponse(tech: String): ApiError = ApiError(
        "bad_response",
        "На сервере произошла ошибка. Попробуйте ещё раз позже",
        tech = tech,
    )

    /** Parse failures become a bad_response [ApiError]. */
    private fun <T> decode(reply: DeserializationStrategy<T>, text: String, where: String): T = try {
        // Both catches keep only the exception class name in tech, not the parse message or the
        // reply text.
        investJson.decodeFromString(reply, text)
    } catch (t: SerializationException) {
        throw badResponse("$where: ${t.javaClass.simpleName}")
    } catch (t: IllegalArgumentException) {
        // Covers argument errors from decoding that are not SerializationException, which is
        // itself a subclass of IllegalArgumentException and is caught above.
        throw badResponse("$where: ${t.javaClass.simpleName}")
    }

    private fun <T> json(serializer: SerializationStrategy<T>, value: T): String =
        investJson.encodeToString(serializer, value)

    // Requires a non-empty body. Endpoints that expect none call request directly.
    private suspend fun <T> call(
        reply: DeserializationStrategy<T>,
        method: String,
        path: String,
        body: String? = null,
        query: Map<String, String> = emptyMap(),
        auth: Boolean = true,
        timeoutMs: Long = timeouts.normalMs,
        rawBody: ByteArray? = null,
    ): T {
        // Token handling, the 401 retry and status checks all happen in request.
        val raw = request(method, path, body, query, auth, timeoutMs, rawBody)
            ?: throw badResponse("$method $path: empty body")
        return decode(reply, raw, "$method $path")
    }

    /**
     * @param auth when false, no bearer token is attached (auth + health endpoints).
     */
    suspend fun request(
        method: String,
        path: String,
        body: String? = null,
        query: Map<String, String> = emptyMap(),
        auth: Boolean = true,
        timeoutMs: Long = timeouts.normalMs,
        rawBody: ByteArray? = null,
    ): String? = withContext(io) {
        // May refresh first when the cached token is missing or within REFRESH_AHEAD_MS of
        // expiring.
        val token = if (auth) accessToken() else null
        var result = send(method, path, body, query, token, timeoutMs,
            oneShot = true, rawBody = rawBody)
        // A rejected token is renewed once and the request repeated.
        if (auth && result.status == 401) {
            // Passing the rejected token lets accessToken skip its own refresh when another caller
            // has already replaced it. A second 401 is not retried and is thrown below.
            val fresh = accessToken(forceRefresh = true, stale = token)
            result = send(method, path, body, query, fresh, timeoutMs,
                oneShot = true, rawBody = rawBody)
        }
        // Any 2xx, including one with no body, returns the body text or null.
        if (result.status in 200..299) return@withContext result.body
        throw ApiError.fromResponse(result.status, result.body)
    }

    // Shared by every client instance.
    companion object {
        /** Cap on a response body read into memory. */
        private const val MAX_BODY_BYTES = 32L * 1024 * 1024

        /** The access token is renewed this long before it expires. */
        const val REFRESH_AHEAD_MS = 60_000L

        /**
         * JSON bodies are sent as UTF-8 with this type, and raw imports use OCTET_TYPE.
         */
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        private val OCTET_TYPE = "application/octet-stream".toMediaType()
        /**
         * A zero-length body with no media type, used only for POST and PATCH without a body.
         */
        private val EMPTY_BODY = ByteArray(0).toRequestBody()
    }
}
