// A stand-in of the app's server for local runs and tests: accounts, portfolios, trades and
// deposits held in memory, with the server's checks and error texts. Not part of the app.
package stubs.server

import java.math.BigDecimal
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.pow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds accounts, sessions, portfolios, trades, deposits and verification mails in in-memory
 * lists, and answers each request by checking its input, changing those lists and building a JSON
 * reply, or by throwing Fail with a status, a message and a code. Every entity takes its id from
 * one shared counter. Access to data goes in a set order: register issues a verification link,
 * verify marks the address, login then creates a Session with a fresh token pair, and user(bearer)
 * resolves that token to the owner that each portfolio, trade and deposit call needs. Trades are
 * checked by replaying them in date order so that no sell takes a position below zero. Deposit
 * values are recomputed from the current date in figures each time a deposit is returned.
 */
class User(
    val id: Long, val email: String, val name: String, val salt: ByteArray, val hash: ByteArray, val createdAt: String,
    var verified: Boolean = false,
)

/** Письмо со ссылкой подтверждения: адрес и ссылка (письма не уходят, стенд их печатает и хранит). */
class Mail(val email: String, val link: String)

/** Один вход: пара токенов; refresh меняет обе. */
class Session(val userId: Long, var access: String = "", var accessUntil: Long = 0, var refresh: String = "", var refreshUntil: Long = 0)

class Portfolio(
    val id: Long, val userId: Long, var name: String, var broker: String, val brand: String,
    var taxRegime: String, var token: String?, var sort: Int, val createdAt: String,
)

data class Trade(
    val id: Long, val portfolioId: Long, val date: LocalDate, val kind: String, val symbol: String,
    val quantity: Double, val price: Double, val currency: String, val fee: Double, val note: String,
)

data class Deposit(
    val id: Long, val portfolioId: Long, val name: String, val amount: Double, val currency: String, val rate: Double,
    val opened: LocalDate, val closes: LocalDate?, val interest: String, val note: String,
)

/** Состояние вклада на день: тело (с капитализацией), начислено, итог к концу срока. */
class DepositFigures(val principal: Double, val accrued: Double, val closed: Boolean, val atClose: Double?, val interestTotal: Double?) {
    val value get() = principal + accrued
}

class Store {
    /** Срок жизни access-токена, с. */
    @Volatile var accessTtlSeconds = 900L
    @Volatile var refreshTtlSeconds = 30L * 24 * 3600

    val users = mutableListOf<User>()
    val sessions = mutableListOf<Session>()
    val portfolios = mutableListOf<Portfolio>()
    val trades = mutableListOf<Trade>()
    val deposits = mutableListOf<Deposit>()
    val mails = mutableListOf<Mail>()
    /** Токены ссылок подтверждения → пользователь. */
    private val verifyTokens = mutableMapOf<String, Long>()
    private var lastId = 0L
    private fun nextId() = ++lastId
    private val random = SecureRandom()

    /** Делает все выданные access-токены просроченными, как по истечении срока. */
    fun expireAccessTokens() = synchronized(this) { sessions.forEach { it.accessUntil = 0 } }

    // ── Accounts ────────────────────────────────────────────────────────────

    fun register(b: JsonObject): JsonElement {
        val email = b.str("email").orEmpty().trim().lowercase()
        val password = b.str("password").orEmpty()
        if (!EMAIL.matches(email)) throw Fail(422, "Неверный адрес электронной почты", "invalid_email")
        if (weak(password, email)) throw Fail(422, PASSWORD_RULES, "weak_password")
        // Новый адрес получает ссылку подтверждения; занятый адрес не выдаётся.
        if (users.none { it.email == email }) {
            val salt = ByteArray(16).also(random::nextBytes)
            users += User(nextId(), email, b.str("name")?.trim().orEmpty(), salt, hash(password, salt), now()).also(::sendLink)
        }
        return obj("message" to REGISTERED)
    }

    /** Новая ссылка неподтверждённому адресу; ответ один и тот же, есть ли такой адрес или нет. */
    fun resend(b: JsonObject): JsonElement {
        users.find { it.email == b.str("email").orEmpty().trim().lowercase() && !it.verified }?.let(::sendLink)
        return obj("message" to MAIL_SENT)
    }

    /** «Письмо»: ссылка со свежим случайным токеном, в вывод стенда и в [mails]. */
    private fun sendLink(u: User) {
        val token = secret()
        verifyTokens[token] = u.id
        val mail = Mail(u.email, "https://${StandInServer.HOST}/auth/verify?token=$token")
        mails += mail
        println("Stand-in mail to ${mail.email}: ${mail.link}")
    }

    /** Открытая ссылка подтверждает адрес. */
    fun verify(token: String?): JsonElement {
        val user = users.find { it.id == verifyTokens[token] } ?: throw Fail(400, "Ссылка недействительна", "invalid_verify_token")
        user.verified = true
        verifyTokens.values.removeAll { it == user.id }
        return obj("message" to VERIFIED)
    }

    fun login(b: JsonObject): JsonElement {
        val user = users.find { it.email == b.str("email").orEmpty().trim().lowercase() }
        if (user == null || !user.hash.contentEquals(hash(b.str("password").orEmpty(), user.salt))) {
            throw Fail(401, "Неверный email или пароль", "invalid_credentials")
        }
        if (!user.verified) throw Fail(403, NOT_VERIFIED, "email_not_verified")
        return tokens(Session(user.id).also { sessions += it }, user)
    }

    fun refresh(b: JsonObject): JsonElement {
        val s = sessions.find { it.refresh == b.str("refresh_token") && it.refreshUntil > clock() }
            ?: throw Fail(401, "Сеанс закончился — войдите заново", "invalid_refresh_token")
        return tokens(s, users.first { it.id == s.userId })
    }

    fun logout(b: JsonObject): JsonElement {
        sessions.removeAll { it.refresh == b.str("refresh_token") }
        return obj("message" to "ok")
    }

    /** Владелец access-токена. */
    fun user(bearer: String?): User {
        val s = sessions.find { bearer != null && it.access == bearer && it.accessUntil > clock() }
            ?: throw Fail(401, "Нужно войти заново (ключ доступа истёк или недействителен)", "invalid_token")
        return users.first { it.id == s.userId }
    }

    fun userJson(u: User) = obj("id" to u.id, "email" to u.email, "name" to u.name, "email_verified" to u.verified, "created_at" to u.createdAt)

    fun deleteUser(u: User, b: JsonObject): Nothing? {
        if (!u.hash.contentEquals(hash(b.str("password").orEmpty(), u.salt))) throw Fail(403, "Неверный пароль", "invalid_password")
        mine(u).forEach { deletePortfolio(u, it.id) }
        sessions.removeAll { it.userId == u.id }
        users.remove(u)
        return null
    }

    private fun tokens(s: Session, u: User): JsonElement {
        s.access = secret(); s.accessUntil = clock() + accessTtlSeconds * 1000
        s.refresh = secret(); s.refreshUntil = clock() + refreshTtlSeconds * 1000
        return obj("access_token" to s.access, "token_type" to "bearer", "expires_in" to accessTtlSeconds,
            "refresh_token" to s.refresh, "refresh_expires_in" to refreshTtlSeconds, "user" to userJson(u))
    }

    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    /** Правила из [PASSWORD_RULES], кроме списка частых паролей. */
    private fun weak(p: String, email: String): Boolean {
        val low = p.lowercase()
        val runs = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").any { row -> row.windowed(4).any { it in low } } ||
            low.windowed(4).any { w -> w.zipWithNext().all { (a, b) -> b - a == 1 } }
        val local = email.substringBefore('@')
        return p.length !in 10..128 || p != p.trim() || p.none(Char::isLowerCase) || p.none(Char::isUpperCase) ||
            p.none(Char::isDigit) || Regex("(.)\\1{3}").containsMatchIn(p) || runs || (local.length >= 4 && local in low)
    }

    // ── Portfolios ──────────────────────────────────────────────────────────

    fun mine(u: User) = portfolios.filter { it.userId == u.id }.sortedWith(compareBy({ it.sort }, { it.id }))

    fun portfolio(u: User, id: Long) = portfolios.find { it.id == id && it.userId == u.id }
        ?: throw Fail(404, "Портфель не найден", "portfolio_not_found")

    fun portfolioJson(p: Portfolio) = obj("id" to p.id, "name" to p.name, "broker" to p.broker,
        "broker_title" to BROKERS[p.broker], "brand" to p.brand, "tax_regime" to p.taxRegime,
        "token_hint" to p.token?.let { "••••" + it.takeLast(4) }.orEmpty(), "sort" to p.sort, "created_at" to p.createdAt)

    fun createPortfolio(u: User, b: JsonObject): JsonElement {
        val name = freeName(u, b.str("name"), null)
        val broker = broker(b.str("broker"))
        val token = b.str("token")?.trim()?.takeIf { it.isNotEmpty() && broker in TOKEN_BROKERS }
        if (broker in TOKEN_BROKERS && token == null) throw Fail(422, "Вставьте токен", "token_required")
        val p = Portfolio(nextId(), u.id, name, broker, b.str("brand").orEmpty(), b.str("tax_regime") ?: "broker",
            token, (mine(u).maxOfOrNull { it.sort } ?: -1) + 1, now())
        portfolios += p
        return portfolioJson(p)
    }

    fun updatePortfolio(u: User, id: Long, b: JsonObject): JsonElement {
        val p = portfolio(u, id)
        b.str("name")?.let { p.name = freeName(u, it, p.id) }
        b.str("tax_regime")?.let { p.taxRegime = it }
        b.int("sort")?.let { p.sort = it }
        b.str("broker")?.let { p.broker = broker(it) }
        b.str("token")?.let { t ->
            if (p.broker !in TOKEN_BROKERS) throw Fail(422, "Выберите брокера", "unknown_broker")
            p.token = t.trim().ifEmpty { throw Fail(422, "Вставьте токен", "token_required") }
        }
        if (b.bool("drop_trades") == true) trades.removeAll { it.portfolioId == p.id }
        return portfolioJson(p)
    }

    fun deletePortfolio(u: User, id: Long): Nothing? {
        val p = portfolio(u, id)
        trades.removeAll { it.portfolioId == p.id }
        deposits.removeAll { it.portfolioId == p.id }
        portfolios.remove(p)
        return null
    }

    /** Забыть токен: дальше портфель ведётся вручную. */
    fun deleteToken(u: User, id: Long): JsonElement {
        val p = portfolio(u, id)
        if (p.token == null) throw Fail(400, "У ручного портфеля нет токена", "no_token")
        p.token = null
        p.broker = "manual"
        return portfolioJson(p)
    }

    /** Покупки и продажи сворачиваются в одну покупку на позицию по средней цене, сегодня. */
    fun tradesFromPositions(u: User, id: Long): JsonElement {
        val p = portfolio(u, id)
        val open = Market.positions(trades.filter { it.portfolioId == p.id }).filter { it.qty > EPS }
        trades.removeAll { it.portfolioId == p.id && it.kind in TRADE_KINDS }
        val made = open.map { Trade(nextId(), p.id, LocalDate.now(), "buy", it.symbol, it.qty, r2(it.cost / it.qty), it.currency, 0.0, "") }
        trades += made
        return JsonArray(made.map(::tradeJson))
    }

    private fun freeName(u: User, raw: String?, self: Long?): String {
        val name = raw.orEmpty().trim()
        if (name.isEmpty()) throw Fail(422, "Введите название", "invalid_name")
        if (mine(u).any { it.id != self && it.name.equals(name, ignoreCase = true) }) {
            throw Fail(409, "Портфель с таким названием уже есть", "portfolio_exists")
        }
        return name
    }

    private fun broker(key: String?) = key?.takeIf { it in BROKERS } ?: throw Fail(422, "Выберите брокера", "unknown_broker")

    // ── Trades ──────────────────────────────────────────────────────────────

    fun trades(u: User, id: Long): JsonElement {
        val pid = portfolio(u, id).id
        return JsonArray(trades.filter { it.portfolioId == pid }.sortedWith(BY_DATE).map(::tradeJson))
    }

    fun tradeJson(t: Trade) = obj("id" to t.id, "date" to t.date.toString(), "kind" to t.kind, "symbol" to t.symbol,
        "quantity" to t.quantity, "price" to t.price, "currency" to t.currency, "fee" to t.fee, "note" to t.note)

    fun addTrade(u: User, id: Long, b: JsonObject): JsonElement {
        val p = tradable(u, id)
        val t = newTrade(p.id, b.str("date"), b.str("kind"), b.str("symbol"), b.num("quantity"), b.num("price"),
            b.str("currency"), b.num("fee") ?: 0.0, b.str("note"))
        oversold(trades + t)?.let { held ->
            throw Fail(422, "Продать больше, чем куплено, нельзя: в портфеле {0} шт.".replace("{0}", plain(held)), "oversell")
        }
        trades += t
        return tradeJson(t)
    }

    fun deleteTrade(u: User, id: Long, tradeId: Long): Nothing? {
        val pid = portfolio(u, id).id
        val t = trades.find { it.id == tradeId && it.portfolioId == pid }
            ?: throw Fail(404, "Запись не найдена", "trade_not_found")
        if (oversold(trades - t) != null) throw Fail(409, "Сначала удалите продажи этой бумаги", "sells_left")
        trades.remove(t)
        return null
    }

    /** Операции брокера — для портфеля с токеном это сохранённые сделки, от новых к старым. */
    fun brokerTrades(u: User, id: Long, before: String?): JsonElement {
        val p = portfolio(u, id)
        if (p.token == null) throw Fail(400, "У ручного портфеля нет токена", "no_token")
        val all = trades.filter { it.portfolioId == p.id }.sortedWith(BY_DATE.reversed())
        val from = if (before == null) 0 else all.indexOfFirst { it.id.toString() == before } + 1
        val page = if (from == 0 && before != null) emptyList() else all.drop(from).take(PAGE)
        return obj("trades" to page.map {
            obj("date" to it.date.toString(), "kind" to it.kind, "symbol" to it.symbol, "name" to Instruments.name(it.symbol),
                "quantity" to it.quantity, "price" to it.price, "currency" to it.currency)
        }, "next_before" to page.lastOrNull()?.id?.toString()?.takeIf { from + PAGE < all.size })
    }

    /** Импорт шаблона сделок (CSV: Event, Date, Symbol, Price, Quantity, Currency, FeeTax, Note). */
    fun import(u: User, id: Long, data: ByteArray, replace: Boolean): JsonElement {
        val p = tradable(u, id)
        val lines = data.toString(Charsets.UTF_8).removePrefix("\uFEFF").lines()
        val head = lines.first()
        val sep = if (';' in head && ',' !in head) ';' else ','
        val cols = fields(head, sep, Int.MAX_VALUE).map { it.trim().lowercase() }
        if (!cols.containsAll(listOf("event", "date", "symbol", "price", "quantity"))) {
            throw Fail(422, "Не удалось прочитать файл", "bad_file")
        }
        val kept = if (replace) trades.filter { it.portfolioId != p.id } else trades.toList()
        val added = mutableListOf<Trade>()
        val skipped = mutableListOf<String>()
        lines.withIndex().drop(1).filter { it.value.isNotBlank() }.forEach { (i, line) ->
            val f = fields(line, sep, cols.size)
            fun col(name: String) = cols.indexOf(name).let { f.getOrNull(it)?.trim() }
            fun number(name: String) = col(name)?.replace(',', '.')?.replace(" ", "")?.toDoubleOrNull()
            val t = runCatching {
                newTrade(p.id, col("date"), col("event")?.lowercase(), col("symbol"), number("quantity"), number("price"),
                    col("currency")?.ifEmpty { null }, number("feetax") ?: 0.0, col("note"))
            }.getOrNull()
            if (t != null && oversold(kept + added + t) == null) added += t else skipped += "${i + 1}: ${line.take(80)}"
        }
        trades.clear()
        trades += kept + added
        return obj("added" to added.size, "replaced" to replace, "skipped" to skipped)
    }

    /** Сделки вносятся в ручной портфель и в портфель брокера с токеном (к его журналу), не в банковский счёт. */
    private fun tradable(u: User, id: Long) = portfolio(u, id).also {
        if (it.broker == "bank") throw Fail(400, "Сделки вносятся только в ручной портфель", "not_manual")
    }

    private fun newTrade(
        pid: Long, date: String?, kind: String?, symbol: String?, qty: Double?, price: Double?,
        currency: String?, fee: Double, note: String?,
    ): Trade {
        if (kind !in KINDS) throw Fail(422, null, "invalid_kind")
        val day = date(date) ?: throw Fail(422, null, "invalid_date")
        val sym = symbol.orEmpty().trim().uppercase()
        if (sym.isEmpty()) throw Fail(422, "Введите тикер или ISIN", "invalid_symbol")
        if (qty == null || !(qty > 0)) throw Fail(422, "Введите количество", "invalid_quantity")
        if (price == null || !(price >= 0)) throw Fail(422, "Введите цену", "invalid_price")
        if (!(fee >= 0)) throw Fail(422, if (kind in TRADE_KINDS) "Комиссия — от 0" else "Налог — от 0", "invalid_fee")
        return Trade(nextId(), pid, day, kind!!, sym, qty, price, (currency ?: "RUB").uppercase(), fee, note.orEmpty().trim())
    }

    /** Сколько было в портфеле перед продажей, уводящей позицию в минус; null — такой нет. */
    private fun oversold(list: List<Trade>): Double? {
        val held = HashMap<Pair<Long, String>, Double>()
        for (t in list.sortedWith(BY_DATE)) {
            val key = t.portfolioId to t.symbol
            val before = held[key] ?: 0.0
            when (t.kind) {
                "buy" -> held[key] = before + t.quantity
                "sell" -> if (before - t.quantity < -EPS) return before else held[key] = before - t.quantity
            }
        }
        return null
    }

    // ── Deposits ────────────────────────────────────────────────────────────

    fun deposits(u: User, id: Long): JsonElement {
        val pid = portfolio(u, id).id
        return JsonArray(deposits.filter { it.portfolioId == pid }.map(::depositJson))
    }

    fun saveDeposit(u: User, id: Long, depositId: Long?, b: JsonObject): JsonElement {
        val p = portfolio(u, id)
        if (p.broker != "bank") throw Fail(400, "Вклады добавляются только в портфель-банк", "not_bank")
        val old = depositId?.let { d -> deposits.find { it.id == d && it.portfolioId == p.id } ?: throw Fail(404, "Вклад не найден", "deposit_not_found") }
        if (old == null && deposits.count { it.portfolioId == p.id } >= 200) throw Fail(422, "Не больше 200 вкладов в портфеле", "too_many")
        val name = b.str("name").orEmpty().trim()
        if (name.length !in 1..60) throw Fail(422, "Название вклада — от 1 до 60 символов", "invalid_name")
        val amount = b.num("amount")
        if (amount == null || !(amount > 0)) throw Fail(422, "Сумма вклада — больше нуля", "invalid_amount")
        val currency = (b.str("currency") ?: "RUB").uppercase()
        if (currency !in CURRENCIES) throw Fail(422, "Валюта — RUB, USD, EUR или CNY", "invalid_currency")
        val rate = b.num("rate") ?: 0.0
        if (rate !in 0.0..100.0) throw Fail(422, "Ставка — от 0 до 100", "invalid_rate")
        val interest = b.str("interest") ?: "end"
        if (interest !in INTEREST) throw Fail(422, "Проценты — end, monthly, capitalize или none", "invalid_interest")
        val opened = date(b.str("opened")) ?: throw Fail(422, null, "invalid_date")
        if (opened.isAfter(LocalDate.now())) throw Fail(422, "Дата открытия — не в будущем", "invalid_opened")
        val closes = b.str("closes")?.let { date(it) ?: throw Fail(422, null, "invalid_date") }
        if (closes != null && (!closes.isAfter(opened) || closes.isAfter(opened.plusYears(30)))) {
            throw Fail(422, "Дата окончания — позже даты открытия, срок не больше 30 лет", "invalid_closes")
        }
        if (closes == null && interest == "end") throw Fail(422, "Без срока проценты — ежемесячно или с капитализацией", "invalid_interest")
        val d = Deposit(old?.id ?: nextId(), p.id, name, amount, currency, rate, opened, closes, interest, b.str("note").orEmpty())
        if (old != null) deposits[deposits.indexOf(old)] = d else deposits += d
        return depositJson(d)
    }

    fun deleteDeposit(u: User, id: Long, depositId: Long): Nothing? {
        val pid = portfolio(u, id).id
        if (!deposits.removeAll { it.id == depositId && it.portfolioId == pid }) throw Fail(404, "Вклад не найден", "deposit_not_found")
        return null
    }

    private fun depositJson(d: Deposit): JsonElement {
        val f = figures(d, LocalDate.now())
        return obj("id" to d.id, "name" to d.name, "amount" to d.amount, "currency" to d.currency, "rate" to d.rate,
            "opened" to d.opened.toString(), "closes" to d.closes?.toString(), "interest" to d.interest, "note" to d.note,
            "value" to r2(f.value), "accrued" to r2(f.accrued), "closed" to f.closed, "at_close" to f.atClose?.let(::r2),
            "interest_total" to f.interestTotal?.let(::r2), "transferred" to false)
    }

    companion object {
        /** Брокеры, которых знает сервер: ключи каталога приложения (Brand.broker). */
        val BROKERS = linkedMapOf("manual" to "Вручную", "bank" to "Банк", "tbank" to "Т-Банк Инвестиции",
            "finam" to "Финам", "bcs" to "БКС Мир инвестиций")
        val TOKEN_BROKERS = setOf("tbank", "finam", "bcs")
        val TRADE_KINDS = setOf("buy", "sell")
        val KINDS = TRADE_KINDS + setOf("dividend", "coupon")
        val CURRENCIES = setOf("RUB", "USD", "EUR", "CNY")
        val INTEREST = setOf("end", "monthly", "capitalize", "daily", "none")
        const val PAGE = 50
        const val EPS = 1e-9
        val BY_DATE = compareBy<Trade>({ it.date }, { it.id })
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        const val PASSWORD_RULES = "не короче 10 символов; строчная и заглавная буква и цифра; без пробелов по краям, " +
            "без 4 одинаковых символов подряд и простых последовательностей (1234, abcd, qwer); не часть email и не из списка частых паролей"
        const val REGISTERED = "Проверьте почту (и папку «Спам»). Новому адресу придёт ссылка для подтверждения — откройте её, " +
            "затем войдите. Если на этот адрес уже есть аккаунт, придёт письмо об этом — войдите или восстановите пароль"
        const val NOT_VERIFIED = "Адрес не подтверждён — откройте ссылку из письма или отправьте письмо ещё раз"
        const val VERIFIED = "Адрес подтверждён — теперь можно войти"
        const val MAIL_SENT = "Если адрес указан верно, на него придёт письмо со ссылкой — проверьте почту (и папку «Спам»)"

        fun clock() = System.currentTimeMillis()
        fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString()
        fun r2(x: Double) = Math.round(x * 100) / 100.0
        fun plain(x: Double): String = BigDecimal(x).setScale(8, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        /** ISO или дд.мм.гггг; null — не дата. */
        fun date(s: String?): LocalDate? = s?.trim()?.let {
            runCatching { LocalDate.parse(it.take(10)) }.getOrNull()
                ?: runCatching { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrNull()
        }

        /** Поля строки CSV; кавычки снимаются, последнее поле забирает остаток строки. */
        fun fields(line: String, sep: Char, max: Int): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var quoted = false
            for (c in line) when {
                c == '"' -> quoted = !quoted
                c == sep && !quoted && out.size < max - 1 -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            return out + cur.toString()
        }

        /** Вклад на день [today]: проценты простые, капитализация помесячная или ежедневная. */
        fun figures(d: Deposit, today: LocalDate): DepositFigures {
            val r = d.rate / 100
            fun at(day: LocalDate): Pair<Double, Double> {
                val days = ChronoUnit.DAYS.between(d.opened, day).coerceAtLeast(0)
                val months = ChronoUnit.MONTHS.between(d.opened, day).coerceAtLeast(0)
                val sinceMonth = ChronoUnit.DAYS.between(d.opened.plusMonths(months), day).coerceAtLeast(0)
                return when (d.interest) {
                    "none" -> d.amount to 0.0
                    "daily" -> d.amount * (1 + r / 365).pow(days.toDouble()) to 0.0
                    "capitalize" -> (d.amount * (1 + r / 12).pow(months.toDouble())).let { it to it * r * sinceMonth / 365 }
                    "monthly" -> d.amount to d.amount * r * sinceMonth / 365
                    else -> d.amount to d.amount * r * days / 365
                }
            }
            val closed = d.closes != null && !today.isBefore(d.closes)
            val (principal, accrued) = at(if (closed) d.closes!! else today)
            val atClose = d.closes?.takeIf { d.interest != "none" }?.let { at(it) }?.let { it.first + it.second }
            val total = atClose?.let {
                if (d.interest == "monthly") d.amount * r * ChronoUnit.DAYS.between(d.opened, d.closes) / 365 else it - d.amount
            }
            return DepositFigures(principal, accrued, closed, atClose, total)
        }
    }
}
