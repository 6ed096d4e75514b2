// A stand-in of the app's server for local runs and tests: an in-memory server that answers the
// app's calls for https://app-backend.example through a local HTTPS proxy. Not part of the app.
package stubs.server

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * Стенд сервера приложения. [start] поднимает MockWebServer на loopback, который, как прокси,
 * принимает CONNECT на [HOST] и дальше говорит TLS сертификатом, выпущенным своим CA. JVM
 * направляется на него так же, как телефон настройками сети: https.proxyHost/https.proxyPort и
 * хранилище доверенных сертификатов (javax.net.ssl.trustStore) с этим CA. Приложение не меняется:
 * его OkHttpClient, собранный после [start], ходит через прокси и доверяет CA.
 */
class StandInServer private constructor(
    private val web: MockWebServer,
    /** Данные стенда: тесты могут сократить срок токенов или сбросить их. */
    val store: Store,
    private val saved: Map<String, String?>,
) : Closeable {
    /** Пути с запросом ("/market/overview?period=day&refresh=true") вызовов, пришедших с прошлого раза. */
    fun takeCalls(): List<String> = generateSequence { web.takeRequest(0, TimeUnit.SECONDS) }
        .filter { it.method != "CONNECT" }.map { it.url.encodedPath + (it.url.encodedQuery?.let { q -> "?$q" } ?: "") }.toList()

    /** Порт прокси на loopback. */
    val port: Int get() = web.port
    val proxyHost: String get() = web.hostName

    /**
     * Останавливает стенд и возвращает свойства прокси, какими они были до [start]. Доверие к CA
     * остаётся: CA один на JVM, и клиент, собранный позже, доверяет следующему старту.
     */
    override fun close() {
        web.close()
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    companion object {
        const val HOST = "app-backend.example"
        const val TRUST_PASSWORD = "stand-in"

        // Один CA и один сертификат на JVM: клиент, собранный при прошлом старте, доверяет и новому.
        val ca: HeldCertificate by lazy {
            HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build()
        }
        private val tls by lazy {
            val cert = HeldCertificate.Builder().signedBy(ca).commonName(HOST).addSubjectAlternativeName(HOST).build()
            HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build()
        }

        /** Хранилище доверенных сертификатов (PKCS12, пароль [TRUST_PASSWORD]) с одним CA стенда. */
        val trustStore: File by lazy {
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            ks.setCertificateEntry("stand-in-ca", ca.certificate)
            File.createTempFile("stand-in-trust", ".p12").apply {
                deleteOnExit()
                outputStream().use { ks.store(it, TRUST_PASSWORD.toCharArray()) }
            }
        }

        /**
         * Доверие JVM к CA стенда (javax.net.ssl.trustStore). Берётся при сборке OkHttpClient, так
         * что звать до того, как приложение соберёт свой клиент: для тестов всего приложения под
         * Robolectric — в @BeforeClass (Application строит клиент до @Before). Платформу OkHttp не
         * трогает: под Robolectric она должна выбраться уже с Conscrypt.
         */
        fun trust() {
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        }

        /**
         * Стартует стенд с пустыми данными и направляет на него HTTPS этой JVM (прокси и [trust]).
         * Под Robolectric звать в тесте или @Before, не в @BeforeClass.
         */
        fun start(): StandInServer {
            trust()
            val store = Store()
            val web = MockWebServer()
            web.protocols = listOf(Protocol.HTTP_1_1)
            web.useHttps(tls.sslSocketFactory())
            web.dispatcher = Routes(store)
            web.start(InetAddress.getLoopbackAddress(), 0)
            val saved = listOf("https.proxyHost", "https.proxyPort").associateWith { System.getProperty(it) }
            System.setProperty("https.proxyHost", web.hostName)
            System.setProperty("https.proxyPort", web.port.toString())
            return StandInServer(web, store, saved)
        }
    }
}

/** Ошибка запроса: статус и тело {"detail","code"}; без detail клиент берёт свой текст по статусу. */
class Fail(val status: Int, val detail: String?, val code: String) : Exception(code)

/** Разбор запросов и маршруты; данные меняются под замком [store]. */
private class Routes(private val store: Store) : Dispatcher() {
    private val market = Market(store)
    private val tunnel = MockResponse.Builder().inTunnel().build()
    private val inside = MockResponse.Builder().build()

    // MockWebServer спрашивает peek(), ждать ли CONNECT на новом соединении. Каждое соединение
    // обслуживается в потоке с его именем, так что туннель открыт только для этого имени.
    private val tunnelOf = ThreadLocal<String>()

    override fun peek(): MockResponse = if (tunnelOf.get() == Thread.currentThread().name) inside else tunnel

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") {
            if (request.target.substringBefore(':') != StandInServer.HOST) return MockResponse.Builder().code(502).build()
            tunnelOf.set(Thread.currentThread().name)
            return tunnel
        }
        val reply = try {
            synchronized(store) { route(request) }
        } catch (e: Fail) {
            return json(e.status, obj("detail" to e.detail, "code" to e.code))
        }
        return when (reply) {
            null -> MockResponse.Builder().code(204).build()
            is ByteArray -> MockResponse.Builder().setHeader("Content-Type", "image/png").body(Buffer().write(reply)).build()
            else -> json(200, reply as JsonElement)
        }
    }

    private fun json(status: Int, body: JsonElement) = MockResponse.Builder().code(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()

    private fun route(r: RecordedRequest): Any? {
        val path = r.url.pathSegments
        fun at(method: String, vararg p: String) =
            r.method == method && path.size == p.size && p.indices.all { p[it] == "*" || p[it] == path[it] }
        fun id(i: Int) = path[i].toLongOrNull() ?: throw Fail(404, null, "not_found")
        fun query(name: String) = r.url.queryParameter(name)
        val body by lazy {
            runCatching { Json.parseToJsonElement(r.body?.utf8().orEmpty()).jsonObject }
                .getOrElse { throw Fail(422, null, "invalid_request") }
        }
        val user by lazy { store.user(r.headers["Authorization"]?.removePrefix("Bearer ")) }
        return when {
            at("GET", "health") -> obj("status" to "ok", "version" to "stand-in")
            at("GET", "brokers") -> Store.BROKERS.map { (k, v) -> obj("key" to k, "title" to v) }.let(::JsonArray)
            at("GET", "auth", "password", "rules") ->
                obj("min_length" to 10, "max_length" to 128, "rules" to Store.PASSWORD_RULES)
            at("POST", "auth", "register") -> store.register(body)
            at("POST", "auth", "login") -> store.login(body)
            at("POST", "auth", "refresh") -> store.refresh(body)
            at("POST", "auth", "logout") -> store.logout(body)
            at("POST", "auth", "verify", "resend") -> store.resend(body)
            at("GET", "auth", "verify") -> store.verify(query("token"))
            at("POST", "auth", "password", "forgot") -> obj("message" to Store.MAIL_SENT)
            at("GET", "me") -> store.userJson(user)
            at("DELETE", "me") -> store.deleteUser(user, body)
            at("GET", "portfolios") -> JsonArray(store.mine(user).map(store::portfolioJson))
            at("POST", "portfolios") -> store.createPortfolio(user, body)
            at("PATCH", "portfolios", "*") -> store.updatePortfolio(user, id(1), body)
            at("DELETE", "portfolios", "*") -> store.deletePortfolio(user, id(1))
            at("DELETE", "portfolios", "*", "token") -> store.deleteToken(user, id(1))
            at("POST", "portfolios", "*", "trades", "from-positions") -> store.tradesFromPositions(user, id(1))
            at("GET", "portfolios", "*", "trades") -> store.trades(user, id(1))
            at("POST", "portfolios", "*", "trades") -> store.addTrade(user, id(1), body)
            at("DELETE", "portfolios", "*", "trades", "*") -> store.deleteTrade(user, id(1), id(3))
            at("GET", "portfolios", "*", "broker-trades") -> store.brokerTrades(user, id(1), query("before"))
            at("POST", "portfolios", "*", "import") ->
                store.import(user, id(1), r.body?.toByteArray() ?: ByteArray(0), query("mode") == "replace")
            at("GET", "portfolios", "*", "deposits") -> store.deposits(user, id(1))
            at("POST", "portfolios", "*", "deposits") -> store.saveDeposit(user, id(1), null, body)
            at("PUT", "portfolios", "*", "deposits", "*") -> store.saveDeposit(user, id(1), id(3), body)
            at("DELETE", "portfolios", "*", "deposits", "*") -> store.deleteDeposit(user, id(1), id(3))
            at("GET", "market", "instruments") -> user.let { market.instruments(query("query").orEmpty()) }
            at("GET", "market", "logos") -> user.let { market.logos(query("tickers").orEmpty().split(',')) }
            at("GET", "logos", "*") -> user.let { market.png(path[1].removeSuffix(".png")) }
            at("GET", "market", "overview") -> market.overview(user, query("period") ?: "day")
            at("GET", "market", "calendar") -> market.calendar(user)
            at("GET", "reports", "portfolio") ->
                market.report(user, query("format").orEmpty(), query("portfolio_id")?.toLongOrNull())
            else -> throw Fail(404, null, "not_found")
        }
    }
}

// ── JSON ────────────────────────────────────────────────────────────────────

/** Значение Kotlin → JSON: null, строки, числа (нечисловые Double → null), Map, списки. */
fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Double -> if (v.isFinite()) JsonPrimitive(v) else JsonNull
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
