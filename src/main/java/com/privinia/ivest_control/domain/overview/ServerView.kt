package com.privinia.ivest_control.domain.overview

import com.privinia.ivest_control.data.dto.CardDto
import com.privinia.ivest_control.data.dto.GroupDto
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.dto.RowDto
import com.privinia.ivest_control.domain.format.MonthResult
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Представление обзора сервера для экранов: выборки по счетам, группы позиций,
 * месячные результаты и курсы.
 */
class ServerView(
    portfolios: List<PortfolioDto>? = null,
    val overview: OverviewDto? = null,
    /** Зона, в которой показывается время обновления счетов. */
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** Карточки из обзора, иначе — список портфелей без обзора. */
    val portfolios: List<PortfolioInfo> = overview?.portfolios?.map { it.info() }
        ?: (portfolios ?: emptyList()).map { it.info() }

    /**
     * With duplicate names, the last card in order wins.
     */
    val byName: Map<String, PortfolioInfo> = this.portfolios.associateBy { it.name }

    // id → имя, чтобы `accounts` строки показывались именами счетов.
    val nameById: Map<Long, String> = this.portfolios.associate { it.id to it.name }

    /** Имена счетов в порядке карточек. */
    fun labels(): List<String> = portfolios.map { it.name }

    /** Код брокера счёта; пусто, если счёт не найден. */
    fun broker(name: String): String = byName[name]?.broker.orEmpty()

    /** Отображаемое имя брокера; если оно пустое — код брокера. */
    fun brokerTitle(name: String): String =
        byName[name]?.brokerTitle?.ifEmpty { null } ?: byName[name]?.broker.orEmpty()

    /** Налоговый режим счёта; по умолчанию «broker». */
    fun regime(name: String): String = byName[name]?.taxRegime ?: "broker"

    /**
     * Результат за всё время. По счёту — только если известны и результат, и
     * вложенная сумма. `name == null` — итог обзора, если он посчитан от
     * базиса «invested».
     */
    fun allTime(name: String? = null): AllTime? {
        if (name != null) {
            val ci = byName[name] ?: return null
            // plTotalByMoney is already null unless the card's basis was "invested".
            val pl = ci.plTotalByMoney ?: return null
            val invested = ci.invested ?: return null
            return AllTime(pl, invested)
        }
        val t = overview?.total ?: return null
        // Any other basis means plTotalBase is not an invested sum, so no all-time result is
        // reported.
        if (t.plTotalBasis != "invested") return null
        val pl = t.plTotal ?: return null
        val invested = t.plTotalBase ?: return null
        return AllTime(pl, invested)
    }

    /** Id счёта по имени; null — такого счёта нет. */
    fun portfolioId(name: String): Long? = byName[name]?.id

    /**
     * Добавляет только что созданный счёт в снимок. Пустое или уже
     * существующее имя — тот же снимок. С обзором карточка добавляется в
     * `portfolios`, без обзора — в список портфелей.
     */
    fun withPortfolio(p: PortfolioDto): ServerView {
        // Rejecting duplicates keeps names unique, so byName and the name-keyed maps stay
        // one-to-one.
        if (p.name.isEmpty() || p.name in byName) return this
        val o = overview ?: return ServerView(
            portfolios.map { it.toDto() } + p, zone = zone)
        val card = CardDto(
            p.id, p.name, p.broker, p.brokerTitle, p.brand, p.taxRegime)
        return ServerView(
            overview = o.copy(portfolios = o.portfolios + card), zone = zone)
    }

    /**
     * Тот же снимок с карточками в порядке `order` (сопоставление по id).
     * Без обзора — список портфелей в этом порядке.
     */
    fun reordered(order: List<PortfolioInfo>): ServerView {
        // With an overview, only cards whose id appears in order are kept. Overview cards left out
        // of order are dropped, and order entries with unknown ids are ignored.
        val o = overview ?: return ServerView(order.map { it.toDto() }, zone = zone)
        val byId = o.portfolios.associateBy { it.id }
        return ServerView(
            overview = o.copy(portfolios = order.mapNotNull { byId[it.id] }), zone = zone)
    }

    /** Стоимость, дневное изменение и время обновления счетов с известной стоимостью. */
    fun totals(): Map<String, Totals> = portfolios
        .filter { it.value != null }
        .associate { it.name to Totals(it.value!!, it.day, null, localTime(it.updatedAt)) }

    /** Непустые ошибки счетов по имени. */
    fun errors(): Map<String, String> =
        portfolios.mapNotNull { pi -> pi.error?.takeIf { it.isNotEmpty() }?.let { pi.name to it } }.toMap()

    /** Обзор посчитан за период «month». */
    fun hasMonth(): Boolean = overview?.period == "month"

    /**
     * Месячные результаты по счетам и общий итог под [ALL_MONTH]. Купоны
     * суммируются по строкам групп соответствующего счёта.
     */
    fun monthResults(): Map<String, MonthResult> {
        // hasMonth is true only when an overview exists, so overview is non-null from here on.
        if (!hasMonth()) return emptyMap()
        val o = overview!!
        val groups = o.groups
        val map = LinkedHashMap<String, MonthResult>()
        for (pi in portfolios) {
            // Accounts with no month result get no entry, even if their groups have coupons.
            val mo = pi.month ?: continue
            map.put(pi.name, MonthResult(
                mo, pi.monthPct,
                round2(groups[pi.id.toString()].orEmpty().sumOf { gd -> gd.rows.sumOf { it.coupons } }),
                emptyList(),
            ))
        }
        val total = o.total
        val allMo = total?.month
        // The total goes in last under ALL_MONTH. monthPartial adds a note that only some
        // portfolios are counted.
        if (allMo != null) map.put(ALL_MONTH, MonthResult(
            allMo, total.monthPct,
            round2(groups["all"].orEmpty().sumOf { gd -> gd.rows.sumOf { it.coupons } }),
            if (total.monthPartial) listOf("часть портфелей") else emptyList(),
        ))
        return map
    }

    /** Непустые ошибки месяца по счетам. */
    fun monthErrors(): Map<String, String> =
        portfolios.mapNotNull { pi -> pi.monthError?.takeIf { it.isNotEmpty() }?.let { pi.name to it } }.toMap()

    /** Группы позиций счёта или всех счетов (`name == null`). */
    fun groups(name: String? = null): List<PositionGroup>? {
        val g = overview?.groups ?: return null
        // The "all" key holds groups across all accounts, and other keys are account ids as
        // strings. An unknown name returns null rather than the "all" groups.
        val key = if (name == null) "all" else portfolioId(name)?.toString() ?: return null
        val dtos = g[key] ?: return null
        // Сборка групп кэшируется по ключу; новый снимок начинает с пустого кэша.
        return groupsCache.getOrPut(key) { dtos.map { it.toView() } }
    }

    /** Логотипы из обзора; без обзора — пусто. */
    fun logos(): Map<String, LogoDto> = overview?.logos ?: emptyMap()

    /**
     * Курсы из обзора: ключи в верхнем регистре, только положительные конечные
     * числа; строковые и прочие значения отбрасываются. Считаются один раз.
     */
    fun rates(): Map<String, Double> =
        ratesOnce

    /**
     * Computed on first call and kept for the life of this snapshot. For example {"usd": 90.5,
     * "EUR": "95", "cny": 0} gives {"USD": 90.5}: the string and the zero are dropped. Keys that
     * differ only in case collapse to one, and the later entry wins.
     */
    private val ratesOnce: Map<String, Double> by lazy {
        (overview?.rates ?: emptyMap()).mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                ?.takeIf { it > 0.0 && it.isFinite() }
                ?.let { k.uppercase() to it }
        }.toMap()
    }

    /** Кэш собранных групп по ключу. */
    private val groupsCache = ConcurrentHashMap<String, List<PositionGroup>>()

    private fun GroupDto.toView() = PositionGroup(
        key, title, value, day, pl, plPct, month, monthPct, monthPartial,
        rows.map { it.toView() }, income, plTotal, plTotalPct, incomePartial,
    )

    /**
     * Row accounts are rebuilt on every call that fills the cache, using this snapshot's names.
     */
    private fun RowDto.toView() = PositionRow(
        group, key, ticker, name, qty, price, value, day, dayPct, pl, plPct, month, monthPct, coupons, logoFigi,
        // id счёта → имя; неизвестный id остаётся числом.
        accounts.map { id -> nameById[id] ?: id.toString() },
        income,
        plTotal,
        plTotalPct,
        incomePartial,
        deposit,
        priceStale,
        bondKind,
    )

    /** Время ISO со смещением → локальное в [zone] без наносекунд; null при ошибке разбора. */
    private fun localTime(iso: String?): LocalDateTime? =
        iso?.let {
            // Time that is missing or fails to parse becomes null instead of throwing, so one bad
            // timestamp does not drop the account from totals.
            runCatching {
                OffsetDateTime.parse(it).atZoneSameInstant(zone).toLocalDateTime().withNano(0)
            }.getOrNull()
        }

    companion object {
        const val ALL_MONTH = "__all__"

        private fun CardDto.info() = PortfolioInfo(
            id = id, name = name, broker = broker, brokerTitle = brokerTitle, brand = brand, taxRegime = taxRegime,
            value = value, day = day, dayPct = dayPct,
            month = month, monthPct = monthPct, monthError = monthError,
            updatedAt = updatedAt,
            error = error,
            // Результат за всё время берётся только при базисе «invested» и известном вложении.
            plTotalByMoney = if (plTotalBasis == "invested" && invested != null) plTotal else null,
            invested = invested,
        )

        /**
         * A list-only entry has no value, month or errors, so totals, monthResults and errors give
         * nothing for it.
         */
        private fun PortfolioDto.info() = PortfolioInfo(
            id = id, name = name, broker = broker, brokerTitle = brokerTitle, brand = brand, taxRegime = taxRegime,
        )

        private fun PortfolioInfo.toDto() = PortfolioDto(
            id = id, name = name, broker = broker, brokerTitle = brokerTitle, brand = brand, taxRegime = taxRegime,
        )

        // Округление до сотых, банковское.
        private fun round2(x: Double): Double =
            BigDecimal(x).setScale(2, RoundingMode.HALF_EVEN).toDouble()
    }
}
