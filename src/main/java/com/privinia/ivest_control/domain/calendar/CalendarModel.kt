/*
 * Turns payment rows into per-date DayInfo aggregates, then derives month totals and the texts
 * shown for cells, headers and day cards. Rows can first pass through forPhone, which drops
 * cutoffs and moves confirmed unpaid payments to a workday. buildDays converts each row to rubles
 * per account, folds deposit returns into their interest rows and counts money payments.
 * withoutCanceled then subtracts user-canceled payments, and the month and text functions read the
 * finished days. The kind constants, NOT_MONEY, DEPOSIT_KINDS and category() are shared by every
 * stage, and paidKey links user marks to items.
 */
package com.privinia.ivest_control.domain.calendar

import com.privinia.ivest_control.domain.format.dayMonth
import com.privinia.ivest_control.domain.format.fmtNum
import com.privinia.ivest_control.domain.format.monthName
import com.privinia.ivest_control.domain.format.perBond
import com.privinia.ivest_control.domain.format.plural
import com.privinia.ivest_control.domain.format.rub
import com.privinia.ivest_control.domain.format.rubShort
import com.privinia.ivest_control.domain.format.pyFixed
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.tr

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Календарь выплат: сборка строк в дни, сводки по месяцу и тексты для интерфейса.
 * Без Android/Compose, чтобы логику можно было проверять юнит-тестами.
 */
object CalendarModel {

    // ───── Виды выплат ─────

    const val KIND_COUPON = "Купон"
    /**
     * Kind strings are compared for exact equality with CalendarRow.kind; they also serve as
     * fallback titles in itemNote when KIND_TITLES has no entry.
     */
    const val KIND_AMORT = "Амортизация"
    const val KIND_MATURITY = "Погашение"
    const val KIND_OFFER = "Оферта"
    const val KIND_DIVIDEND = "Дивиденд"
    /** Дата отсечки (последний день покупки под дивиденд). */
    const val KIND_CUTOFF = "Отсечка"
    const val KIND_FUND = "Выплата по фонду"
    const val KIND_INTEREST = "Проценты по вкладу"
    const val KIND_CAPITAL = "Капитализация"
    const val KIND_DEPOSIT_END = "Возврат вклада"
    const val KIND_REPORT = "Отчёт"

    /**
     * itemNote uses this instead of the KIND_TITLES entry when a dividend row is flagged as
     * expected.
     */
    const val EXPECTED_DIVIDEND_TITLE = "Дивиденд — ожидается (рекомендован, ждёт утверждения акционерами)"

    /** Виды выплат по вкладам: у их счетов количество не показывается. */
    val DEPOSIT_KINDS = setOf(KIND_INTEREST, KIND_CAPITAL, KIND_DEPOSIT_END)

    /** Не денежные события: в сумму дня и число выплат не идут. */
    val NOT_MONEY = setOf(KIND_OFFER, KIND_CUTOFF, KIND_REPORT, KIND_DEPOSIT_END)

    // ───── Категории фильтра ─────

    val FILTERS = listOf(
        CalendarFilter("coupons", "Купоны", 0xFF26A69AL),
        CalendarFilter("principal", "Погашения", 0xFF42A5F5L),
        CalendarFilter("dividends", "Дивиденды", 0xFFAB47BCL),
        CalendarFilter("funds", "Фонды", 0xFFEC407AL),
        CalendarFilter("offers", "Оферты", 0xFFFF9800L),
        CalendarFilter("deposits", "Вклады", 0xFF5C6BC0L),
        CalendarFilter("reports", "Отчёты", 0xFF8D6E63L),
    )

    // ───── Сводный список для телефона ─────

    /** Виды выплат, которые переносятся с выходного на ближайший рабочий день. */
    private val PAID_ON_WORKDAY = setOf(
        KIND_COUPON, KIND_AMORT, KIND_MATURITY, KIND_FUND, KIND_INTEREST, KIND_DEPOSIT_END,
    )

    val OPTIONAL_FILTERS = setOf("funds", "deposits", "reports")

    /**
     * Derived from FILTERS, so a new filter entry automatically adds its key here.
     */
    val ALL_FILTERS: Set<String> = FILTERS.map { it.key }.toSet()

    /**
     * Defines the group order in groupItems; a key that category() never returns yields no group.
     * The title for funds differs from its FILTERS label.
     */
    val GROUPS = listOf(
        "coupons" to "Купоны",
        "principal" to "Погашения",
        "dividends" to "Дивиденды",
        "funds" to "Выплаты по фондам",
        "offers" to "Оферты",
        "deposits" to "Вклады",
        "reports" to "Отчёты",
    )

    /**
     * Keyed by the same strings that category() returns, so a group or cell can look up its color
     * by category.
     */
    val GROUP_COLORS: Map<String, Long> = FILTERS.associate { it.key to it.color }

    /**
     * Read by itemNote and passed through tr; a kind missing here is shown by its raw kind string.
     */
    val KIND_TITLES = mapOf(
        KIND_COUPON to "Купон",
        KIND_AMORT to "Амортизация — возврат части номинала",
        KIND_MATURITY to "Погашение — возврат номинала",
        KIND_OFFER to "Оферта — выкуп по желанию",
        KIND_DIVIDEND to "Дивиденд",
        KIND_CUTOFF to "Последний день покупки под дивиденд",
        KIND_FUND to "Выплата по фонду",
        KIND_INTEREST to "Проценты по вкладу",
        KIND_CAPITAL to "Капитализация — проценты прибавлены к вкладу",
        KIND_DEPOSIT_END to "Возврат вклада",
        KIND_REPORT to "Отчёт компании",
    )

    /**
     * Weeks start on Monday, matching the first column of monthGrid.
     */
    private val WEEKDAYS_RU = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
    private val WEEKDAYS_EN = listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")

    /**
     * Strips a trailing ".00" or ",00" from a formatted deposit amount; "12,50" keeps its kopecks.
     */
    private val ZERO_KOPECKS = Regex("[.,]00$")

    /** Подпись ячейки, когда у дня есть выплата без суммы в рублях. */
    private val CELL_KINDS = mapOf(
        KIND_COUPON to "купон",
        KIND_AMORT to "амортизация",
        KIND_MATURITY to "погашение",
        KIND_DIVIDEND to "дивиденд",
        KIND_FUND to "фонд",
        KIND_INTEREST to "проценты",
        KIND_CAPITAL to "капитализация",
        KIND_DEPOSIT_END to "вклад",
    )

    /**
     * Used only by dmy() to render ISO dates as day.month.year.
     */
    private val DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** Подготовка списка к показу на телефоне: «Отсечка» убирается, а подтверждённая и ещё
     *  не полученная выплата переносится на ближайший рабочий день. */
    fun forPhone(data: CalendarData): CalendarData {
        // mapNotNull both removes cutoff rows and rewrites dates in one pass, keeping the order of
        // the remaining rows.
        val rows = data.rows.mapNotNull { row ->
            when {
                row.kind == KIND_CUTOFF -> null
                // Only rows whose payment date is confirmed and not yet received are moved;
                // received rows keep the date they actually arrived.
                row.kind in PAID_ON_WORKDAY && !row.received && row.paymentKnown ->
                    row.copy(date = WorkDays.nextWorkday(row.date))
                else -> row
            }
        }
        return data.copy(rows = rows)
    }

    /**
     * Unknown kinds fall into "coupons", so they are counted in coupon sums and follow the coupon
     * filter.
     */
    fun category(kind: String): String = when (kind) {
        KIND_COUPON -> "coupons"
        // Cutoffs share the dividends category, so hiding dividends hides their cutoffs too.
        KIND_DIVIDEND, KIND_CUTOFF -> "dividends"
        KIND_AMORT, KIND_MATURITY -> "principal"
        KIND_FUND -> "funds"
        KIND_OFFER -> "offers"
        KIND_INTEREST, KIND_CAPITAL, KIND_DEPOSIT_END -> "deposits"
        KIND_REPORT -> "reports"
        else -> "coupons"
    }

    /** Категории, которые встречаются в строках. */
    fun presentCategories(rows: List<CalendarRow>): Set<String> =
        rows.mapTo(mutableSetOf()) { category(it.kind) }

    // ───── Агрегация строк в дни ─────

    /**
     * Собирает строки в дни календаря.
     *
     * [rates] — курс рубля за единицу валюты; [order] — порядок счетов, в котором
     * показываются счета дня; [filters] — оставляемые категории (null — все);
     * [onlyAccounts] — если не пусто, в день попадают только доли этих счетов.
     */
    fun buildDays(
        rows: List<CalendarRow>,
        rates: Map<String, Double>,
        order: List<String>,
        filters: Set<String>? = null,
        onlyAccounts: Set<String> = emptySet(),
    ): Map<LocalDate, DayInfo> {
        // Maps each account name to its index in order; if a name repeats, associate keeps its
        // last index.
        val positions = order.withIndex().associate { (i, name) -> name to i }
        // Accounts absent from order get positions.size, so they sort after all listed ones and
        // keep their input order because sortBy is stable.
        fun orderOf(name: String): Int = positions[name] ?: positions.size
        // Null and zero are treated alike: a zero rate or amount means no ruble value can be
        // computed.
        fun nonZero(x: Double?): Boolean = x != null && x != 0.0

        // LinkedHashMap keeps days in the order rows first hit them, not in date order; callers
        // that need date order sort it themselves.
        val out = LinkedHashMap<LocalDate, DayInfo>()

        for (row in rows) {
            val kind = row.kind
            if (filters != null && category(kind) !in filters) continue
            // An empty currency means rubles; uppercasing makes "usd" look up the same rate key as
            // "USD".
            val currency = row.currency.ifEmpty { "RUB" }.uppercase()
            // A currency missing from rates leaves rate null, which later marks the item noRate
            // when it has an amount.
            val rate = if (currency == "RUB") 1.0 else rates[currency]
            val amt = row.amount

            val accList = mutableListOf<AccountPart>()
            val paid = row.paid
            // When actual credited amounts exist they take priority, and byAccount supplies only
            // the displayed quantity.
            if (!paid.isNullOrEmpty()) {
                // Фактически зачисленные суммы по счетам, в валюте выплаты.
                for ((label, paidAmount) in paid) {
                    // A zero quantity is treated as absent and is not shown.
                    val q = row.byAccount[label]?.takeIf { it != 0.0 }
                    val qShown = q?.takeUnless { kind in DEPOSIT_KINDS }
                    // Example: 12.5 credited in USD at rate 90 gives 1125 rubles for that account.
                    val rubAcc = if (nonZero(rate)) paidAmount * rate!! else null
                    accList += AccountPart(label, qShown, rubAcc)
                }
            } else {
                for ((label, qty) in row.byAccount) {
                    // Example: 10 shares, amount 25, rate 1.0 give a future value of 250, which
                    // goes into cutoffRub rather than the day total.
                    if (kind == KIND_CUTOFF && nonZero(amt) && nonZero(rate)) {
                        // У отсечки сумма — будущий дивиденд, в сумму дня не входит.
                        accList += AccountPart(label, qty, null, qty * amt!! * rate!!)
                    } else {
                        // Example: a coupon of 35.5 on 20 bonds in rubles gives 35.5 × 20 × 1.0 =
                        // 710; non-money kinds always get null here.
                        val rubAcc = if (nonZero(amt) && nonZero(rate) && kind !in NOT_MONEY) {
                            amt!! * qty * rate!!
                        } else {
                            null
                        }
                        // Deposit kinds never show a quantity, matching the rule on DEPOSIT_KINDS.
                        accList += AccountPart(label, if (kind in DEPOSIT_KINDS) null else qty, rubAcc)
                    }
                }
            }
            // Sorting happens before account filtering, so the kept accounts stay in the
            // configured order.
            if (accList.size > 1) accList.sortBy { orderOf(it.label) }
            // Только выбранные счета; день без них пропускается.
            if (onlyAccounts.isNotEmpty()) {
                accList.removeAll { it.label !in onlyAccounts }
                // A row with no selected account is skipped entirely, so a day made only of such
                // rows is never created.
                if (accList.isEmpty()) continue
            }

            // A null rub (no account had a ruble value) is kept distinct from a real zero sum.
            val rubDay = accList.mapNotNull { it.rub }
            // noRate is true only when an amount exists but the rate is missing or zero; approx
            // marks unreceived dividends and fund payouts.
            val item = DayItem(
                name = row.name,
                isin = row.isin,
                kind = kind,
                currency = currency,
                amount = amt,
                accounts = accList,
                rub = if (rubDay.isEmpty()) null else rubDay.sum(),
                noRate = nonZero(amt) && !nonZero(rate),
                expected = row.expected,
                recordDate = row.recordDate,
                paymentKnown = row.paymentKnown,
                paymentEstimated = row.paymentEstimated,
                paymentDate = row.paymentDate,
                received = row.received,
                // Неполученные дивиденды и выплаты по фондам показываются как приблизительные.
                approx = (kind == KIND_DIVIDEND || kind == KIND_FUND) && !row.received,
                period = row.period,
            )

            // A day entry is created on the first row for that date and shared by all later rows
            // with the same date.
            val day = out.getOrPut(row.date) { DayInfo() }
            day.items += item
            // Offers only set a flag, reports and deposit returns add nothing, cutoffs feed
            // cutoffRub, and every other kind adds to the money sums.
            when (kind) {
                KIND_OFFER -> day.offer = true
                KIND_REPORT, KIND_DEPOSIT_END -> Unit
                KIND_CUTOFF -> {
                    day.cutoff = true
                    day.cutoffRub += accList.sumOf { it.future ?: 0.0 }
                }
                else -> {
                    // A null rub adds 0, so a day can have payments but a zero total; cellSum then
                    // shows the kind word instead of a sum.
                    val part = item.rub ?: 0.0
                    day.rub += part
                    if (item.received) day.receivedRub += part
                    // Offers and reports never reach this branch, so the else arm only receives
                    // amortization and maturity.
                    when (category(kind)) {
                        "dividends" -> day.dividends += part
                        "funds" -> day.funds += part
                        "deposits" -> day.deposits += part
                        "coupons" -> day.coupons += part
                        else -> day.principal += part
                    }
                    if (kind == KIND_DIVIDEND) day.dividend = true
                    if (item.approx) day.approx = true
                    // Day accounts come only from money items, without duplicates, in first-seen
                    // order until the sort below.
                    for (a in accList) if (a.label !in day.accounts) day.accounts += a.label
                }
            }
        }

        // Runs after all rows are added, because merging and counting need the complete item list
        // of each day.
        for (day in out.values) {
            mergeDepositEnd(day)
            if (day.accounts.size > 1) day.accounts.sortBy { orderOf(it) }
            // Counts money items, including ones whose ruble value is unknown; cutoffs, offers,
            // reports and deposit returns are excluded.
            day.payments = day.items.count { it.kind !in NOT_MONEY }
        }
        return out
    }

    /**
     * Вычитает отменённые выплаты из сумм и числа выплат дня; сами строки остаются в списке.
     */
    fun withoutCanceled(days: Map<LocalDate, DayInfo>, canceled: Set<String>): Map<LocalDate, DayInfo> {
        // With nothing canceled, the same map instance is returned unchanged.
        if (canceled.isEmpty()) return days
        val result = LinkedHashMap<LocalDate, DayInfo>(days.size)
        for ((date, day) in days) {
            // Only money items whose paidKey is in the canceled set are subtracted.
            val dropped = day.items.filter {
                it.kind !in NOT_MONEY && paidKey(date, it) in canceled
            }
            // Days without canceled items are reused as they are, with no copy made.
            if (dropped.isEmpty()) { result[date] = day; continue }
            // copy() shares the lists, so they are copied explicitly; the sums are then changed
            // only on the copy, leaving the input days as they were.
            val reduced = day.copy(
                items = day.items.toMutableList(),
                accounts = day.accounts.toMutableList(),
            )
            for (d in dropped) {
                val part = d.rub ?: 0.0
                reduced.rub -= part
                if (d.received) reduced.receivedRub -= part
                when (category(d.kind)) {
                    "dividends" -> reduced.dividends -= part
                    "funds" -> reduced.funds -= part
                    "deposits" -> reduced.deposits -= part
                    "coupons" -> reduced.coupons -= part
                    else -> reduced.principal -= part
                }
            }
            // The items stay in the list, so a day can end with zero payments but still hold money
            // items, which dayTotalText reports as canceled.
            reduced.payments -= dropped.size
            result[date] = reduced
        }
        return result
    }

    /** Купоны одной облигации по датам; [paid] — ключи выплат, отмеченных полученными. */
    fun bondCoupons(
        days: Map<LocalDate, DayInfo>,
        isin: String,
        paid: Set<String>,
    ): List<BondCoupon> = days.entries
        .sortedBy { it.key }
        .flatMap { (date, day) ->
            day.items
                .filter { it.kind == KIND_COUPON && it.isin.equals(isin, true) }
                .map { item ->
                    BondCoupon(
                        date,
                        item.rub,
                        item.received || paidKey(date, item) in paid,
                    )
                }
        }

    /** Стабильный ключ выплаты. */
    fun paidKey(day: LocalDate, it: DayItem): String =
        "$day|${it.kind}|${it.isin}|${it.name}"

    // ───── «Возврат вклада» сливается с процентами того же вклада ─────

    private fun mergeDepositEnd(day: DayInfo) {
        // Iterates a separate filtered list because matching deposit-return items are removed from
        // day.items inside the loop.
        for (end in day.items.filter { it.kind == KIND_DEPOSIT_END }.toList()) {
            // The match needs the same name, isin and identical sequence of account labels; a
            // different account order counts as no match.
            val linked = day.items.indexOfFirst {
                (it.kind == KIND_INTEREST || it.kind == KIND_CAPITAL) &&
                    it.name == end.name && it.isin == end.isin &&
                    it.accounts.map { a -> a.label } == end.accounts.map { a -> a.label }
            }
            if (linked >= 0) {
                // The interest row takes over the closing note in itemNote, and the deposit-return
                // row disappears; without a match the deposit-return row stays.
                day.items[linked] = day.items[linked].copy(closesDeposit = true)
                day.items.remove(end)
            }
        }
    }

    // ───── Навигация и сводки по месяцу ─────

    /** Сетка месяца из 42 ячеек, начиная с понедельника перед первым числом. */
    fun monthGrid(year: Int, month: Int): List<LocalDate> {
        val first = LocalDate.of(year, month, 1)
        // Steps back to Monday: if the 1st is a Wednesday (value 3), the grid starts 2 days
        // earlier; 42 cells cover six full weeks.
        val start = first.minusDays((first.dayOfWeek.value - 1).toLong())
        return (0 until 42).map { start.plusDays(it.toLong()) }
    }

    fun shiftMonth(year: Int, month: Int, step: Int): Pair<Int, Int> {
        // Counts months from year 0 so that floorDiv and floorMod handle negative steps; year
        // 2000, month 1, step -1 gives 23999, which becomes 1999 and 12.
        val total = year * 12 + (month - 1) + step
        return Math.floorDiv(total, 12) to (Math.floorMod(total, 12) + 1)
    }

    fun monthTotals(days: Map<LocalDate, DayInfo>, year: Int, month: Int): MonthTotals {
        // Selects days by calendar month only; the grid's spill-over days from neighbouring months
        // are not counted.
        val d = days.filterKeys { it.year == year && it.monthValue == month }.values
        // offers counts days that have an offer, not individual offers; payments and sums come
        // from the already canceled-adjusted days if the caller passes those.
        return MonthTotals(
            rub = d.sumOf { it.rub },
            coupons = d.sumOf { it.coupons },
            principal = d.sumOf { it.principal },
            dividends = d.sumOf { it.dividends },
            funds = d.sumOf { it.funds },
            received = d.sumOf { it.receivedRub },
            payments = d.sumOf { it.payments },
            offers = d.count { it.offer },
            deposits = d.sumOf { it.deposits },
        )
    }

    /** Полученные за месяц рубли по категориям, в порядке [FILTERS]. */
    fun receivedByCategory(
        days: Map<LocalDate, DayInfo>,
        year: Int,
        month: Int,
        paid: Set<String>,
    ): Map<String, Double> {
        // Sums per category only items that are received in the data or marked paid by the user.
        val sums = mutableMapOf<String, Double>()
        for ((date, day) in days) {
            if (date.year != year || date.monthValue != month) continue
            for (it in day.items) {
                // Non-money items and items without a ruble value are skipped, so unknown amounts
                // never count as received.
                if (it.kind in NOT_MONEY || it.rub == null) continue
                val got = it.received || paidKey(date, it) in paid
                if (got) {
                    val cat = category(it.kind)
                    sums[cat] = (sums[cat] ?: 0.0) + it.rub
                }
            }
        }
        // Walks FILTERS to set the order and drops categories with no sum; toMap keeps that order.
        return FILTERS.mapNotNull { f -> sums[f.key]?.let { f.key to it } }.toMap()
    }

    fun monthHeadline(t: MonthTotals): String {
        // A month with neither payments nor offers gets a single "no payments" line.
        if (t.payments == 0 && t.offers == 0) return tr("В этом месяце выплат нет")
        val parts = mutableListOf<String>()
        if (t.payments != 0) parts += tr("За месяц: {0}", rub(t.rub))
        if (t.offers != 0) parts += tr("оферт: {0}", t.offers)
        return parts.joinToString(" · ")
    }

    /** Разбивка суммы месяца по категориям; пусто, если выплат нет или есть только купоны. */
    fun monthBreakdown(t: MonthTotals): List<Triple<String, String, String>> {
        // With no payments there is nothing to split.
        if (t.payments == 0) return emptyList()
        // Only strictly positive category sums take part.
        val parts = listOf(
            Triple("coupons", "Купоны", t.coupons),
            Triple("principal", "Номинал", t.principal),
            Triple("dividends", "Дивиденды", t.dividends),
            Triple("funds", "Фонды", t.funds),
            Triple("deposits", "Вклады", t.deposits),
        ).filter { (_, _, v) -> v > 0.0 }
        // A coupon-only month returns empty, since the breakdown would just repeat the total.
        if (parts.isEmpty() || (parts.size == 1 && parts[0].first == "coupons")) return emptyList()
        return parts.map { (key, title, v) -> Triple(key, tr(title), rub(v)) }
    }

    /**
     * Builds the same headline as monthHeadline, with the category split added in parentheses.
     */
    fun monthSummaryText(t: MonthTotals): String {
        if (t.payments == 0 && t.offers == 0) return tr("В этом месяце выплат нет")
        val out = mutableListOf<String>()
        if (t.payments != 0) {
            var head = tr("За месяц: {0}", rub(t.rub))
            val parts = listOf(
                "купоны" to t.coupons, "номинал" to t.principal, "дивиденды" to t.dividends,
                "фонды" to t.funds, "вклады" to t.deposits,
            ).filter { it.second > 0.0 }
            // With several categories each gets its own sum; with one non-coupon category only its
            // name is added; a coupon-only month gets nothing extra.
            if (parts.size > 1) {
                head += " (" + parts.joinToString(", ") { (name, v) -> tr(name) + " " + rub(v) } + ")"
            } else if (parts.isNotEmpty() && parts[0].first != "купоны") {
                head += " (" + tr(parts[0].first) + ")"
            }
            out += head
        }
        if (t.offers != 0) out += tr("оферт: {0}", t.offers)
        return out.joinToString(" · ")
    }

    /** Ближайший день с выплатами не раньше [today] (null — таких нет). */
    fun nextPaymentDay(days: Map<LocalDate, DayInfo>, today: LocalDate): LocalDate? =
        days.entries.filter { it.key >= today && it.value.payments != 0 }.minByOrNull { it.key }?.key

    /** Первый день месяца не раньше [notBefore]: сначала дни с выплатами, затем самый ранний. */
    fun firstPaymentInMonth(
        days: Map<LocalDate, DayInfo>,
        year: Int,
        month: Int,
        notBefore: LocalDate? = null,
    ): LocalDate? =
        days.entries.filter { (d, _) -> d.year == year && d.monthValue == month && (notBefore == null || d >= notBefore) }
            .minWithOrNull(
                compareBy<Map.Entry<LocalDate, DayInfo>> { it.value.payments == 0 }.thenBy { it.key }
            )?.key

    /** Группировка строк карточки дня по категориям в порядке [GROUPS]. */
    fun groupItems(items: List<DayItem>): List<DayGroup> {
        // GROUPS sets the group order, and categories with no items are skipped.
        return GROUPS.mapNotNull { (key, title) ->
            val rows = items.filter { category(it.kind) == key }
            // The group sum leaves out non-money items, so a cutoff appears in the dividends group
            // without changing its sum.
            if (rows.isEmpty()) null
            else DayGroup(
                key, title, rows,
                rows.filter { it.kind !in NOT_MONEY }.sumOf { it.rub ?: 0.0 },
                rows.any { it.approx },
            )
        }
    }

    // ───── Тексты для интерфейса ─────

    val WEEKDAYS: List<String> get() = if (I18n.isEn) WEEKDAYS_EN else WEEKDAYS_RU

    /** Заголовок месяца: название месяца и год. */
    fun monthTitle(year: Int, month: Int): String = monthName(month) + " " + year

    /** Текст ячейки дня и её отметка: "approx", "cutoff" или пусто. */
    fun cellSum(info: DayInfo?): Pair<String, String> {
        // A day with payments but a zero ruble total shows the kind word, such as "купон", instead
        // of an amount.
        if (info != null && info.payments != 0) {
            return (if (info.rub == 0.0) tr(cellKind(info)) else rubShort(info.rub, info.approx)) to
                (if (info.approx) "approx" else "")
        }
        // With no payments, a cutoff day shows its expected future dividend, flagged as
        // approximate and tagged "cutoff".
        if (info != null && info.cutoffRub != 0.0) {
            return rubShort(info.cutoffRub, true) to "cutoff"
        }
        return "" to ""
    }

    /** Вид выплат дня, если он один; иначе общее «выплата». */
    fun cellKind(info: DayInfo): String {
        // Example: a day with only a coupon shows "купон"; coupon plus amortization, or a kind
        // missing from CELL_KINDS, falls back to "выплата".
        val kinds = info.items.filter { it.kind !in NOT_MONEY }.map { it.kind }.distinct()
        return kinds.singleOrNull()?.let { CELL_KINDS[it] } ?: "выплата"
    }

    /**
     * Priority is dividend, then fund, then cutoff; a fund day whose ruble sum is zero gets no
     * "Фонд" tag.
     */
    fun cellTag(info: DayInfo?): String {
        if (info == null) return ""
        if (info.dividend) return "Дивиденд"
        if (info.funds == 0.0) return if (info.cutoff) "Отсечка" else ""
        return "Фонд"
    }

    /**
     * Needs a nonzero received sum and a match to the total within 0.01, so a day whose sums are
     * all zero never counts as fully received.
     */
    fun allReceived(info: DayInfo?): Boolean =
        info != null && info.payments != 0 && info.receivedRub != 0.0 &&
            Math.abs(info.receivedRub - info.rub) < 0.01

    /** «Ближайшая выплата: … · …»; null — выплат впереди нет. */
    fun nextPaymentText(days: Map<LocalDate, DayInfo>, today: LocalDate): String? {
        val d = nextPaymentDay(days, today) ?: return null
        // getValue cannot fail here because d was taken from the same map's keys.
        val day = days.getValue(d)
        return tr("Ближайшая выплата: {0} · {1}",
            if (d == today) tr("сегодня") else dayMonth(d),
            if (day.rub == 0.0) tr("сумма не объявлена") else rubShort(day.rub),
        )
    }

    /** Доля полученного за месяц и подпись к ней (null, когда суммы нет). */
    fun receivedShare(t: MonthTotals?): Pair<Double, String>? {
        // A null or non-positive month total yields null, so no share bar is built.
        val total = t?.rub ?: 0.0
        if (total <= 0.0) return null
        // Received is capped at the total: 750 of 1000 gives 0.75 and "получено 75%", and
        // overpayment shows at most 100%.
        val share = minOf(t!!.received, total) / total
        return share to tr("получено {0}%", pyFixed(share * 100.0, 0))
    }

    /** «Получено X из Y» за месяц. */
    fun receivedText(t: MonthTotals): String =
        tr("Получено {0} из {1}", rub(minOf(t.received, t.rub)), rub(t.rub))

    /** Итог открытого дня или пояснение, почему денег в этот день нет. */
    fun dayTotalText(info: DayInfo?, loaded: Boolean): String = when {
        // A missing day reads "no payments" only after loading has finished; before that it stays
        // blank.
        info == null -> if (loaded) tr("Выплат нет") else ""
        info.payments != 0 -> {
            // "Получено" is used only when every money item is received; otherwise "Всего".
            val allArrived = info.items.filter { it.kind !in NOT_MONEY }.all { it.received }
            val head = (if (allArrived) tr("Получено") else tr("Всего")) + ": " +
                (if (info.approx) "≈ " else "") + rub(info.rub)
            head + " · " + plural(info.payments, "выплата", "выплаты", "выплат")
        }
        else -> {
            val reason = mapOf(
                KIND_OFFER to "оферта",
                KIND_CUTOFF to "последний день покупки акций под дивиденд",
                KIND_REPORT to "отчёт компании",
                KIND_DEPOSIT_END to "окончание вклада",
            )
            // Money items that remain with zero payments mean all of them were canceled through
            // withoutCanceled.
            if (info.items.any { it.kind !in NOT_MONEY }) {
                tr("Выплаты отменены")
            } else {
                // Lists each distinct non-money reason once, in item order.
                val reasons = info.items.mapNotNull { reason[it.kind] }.distinct()
                tr("Денег в этот день не приходит — {0}", reasons.joinToString(", ") { tr(it) })
            }
        }
    }

    /**
     * take(10) keeps the date part of a longer ISO timestamp; input that cannot be parsed is
     * returned as it is.
     */
    private fun dmy(iso: String): String =
        runCatching { LocalDate.parse(iso.take(10)).format(DMY) }.getOrDefault(iso)

    /** Пояснение под строкой в карточке дня. */
    fun itemNote(it: DayItem): String {
        val title = tr(KIND_TITLES[it.kind] ?: it.kind)
        // A deposit return that was not merged into an interest row gets a fixed note.
        if (it.kind == KIND_DEPOSIT_END) return tr("Вклад закрывается — деньги вернутся на счёт")
        if (it.kind in DEPOSIT_KINDS) {
            // Deposit notes show the amount with its currency sign instead of a per-bond price.
            val sum = it.amount?.let { a ->
                ZERO_KOPECKS.replace(fmtNum(a), "") + " " + (if (it.currency == "RUB") "₽" else it.currency)
            }
            return listOfNotNull(
                title,
                sum,
                if (it.received) tr("уже получено") else null,
                if (it.closesDeposit) tr("вклад закрывается, деньги с процентами вернутся на счёт") else null,
            ).joinToString(" · ")
        }
        // Received non-deposit items all get the same note, whatever their kind.
        if (it.received) {
            return tr("{0} · уже получено (сумма, зачисленная брокером, до удержания налога)", title)
        }
        if (it.kind != KIND_DIVIDEND && it.kind != KIND_CUTOFF && it.kind != KIND_FUND) {
            // An offer shows its buyback price only when the amount is nonzero.
            if (it.kind == KIND_OFFER) {
                return if (it.amount != null && it.amount != 0.0) {
                    tr("{0} · выкуп по {1}", title, perBond(it.amount, it.currency))
                } else {
                    title
                }
            }
            if (it.kind == KIND_REPORT) {
                return listOfNotNull(title, it.period?.let { p -> periodText(p) }).joinToString(" · ")
            }
            // Coupons, amortization and maturity get a per-bond amount, plus a warning when the
            // exchange rate is missing.
            val line = title + " · " + perBond(it.amount, it.currency)
            return if (it.noRate) line + tr(" · курс валюты неизвестен") else line
        }

        // From here on only dividends, cutoffs and fund payouts remain, priced per share or per
        // unit.
        val dividendLabel = if (it.kind == KIND_DIVIDEND && it.expected) tr(EXPECTED_DIVIDEND_TITLE) else title
        // Дивиденд указывается на акцию, выплата фонда — на пай.
        val perUnit = if (it.kind == KIND_FUND) "на пай" else "на акцию"
        var line = dividendLabel + " · " + perBond(it.amount, it.currency, perUnit)
        it.recordDate?.takeIf { d -> d.isNotEmpty() }?.let { d -> line += tr(" · реестр {0}", dmy(d)) }
        // A cutoff always states its payment date or that none is announced.
        if (it.kind == KIND_CUTOFF) {
            val paymentDate = it.paymentDate
            line += if (paymentDate.isNullOrEmpty()) tr(" · дата выплаты не объявлена")
            else tr(" · выплата {0}", dmy(paymentDate))
            if (it.expected) line += tr(" · дивиденд рекомендован, ждёт утверждения акционерами")
            return line
        }
        if (it.kind == KIND_DIVIDEND) {
            it.paymentDate?.takeIf { d -> d.isNotEmpty() }?.let { d -> line += tr(" · выплата {0}", dmy(d)) }
            return line + tr(" · последний день покупки — в этот день, зачисление в течение 1–2 месяцев")
        }
        // Only fund payouts reach this point; an unconfirmed one is shown on its record date.
        if (!it.paymentKnown) {
            return line + tr(" · дата выплаты ещё не объявлена — показан день закрытия реестра")
        }
        return line
    }

    /**
     * A non-positive year or an unknown type or number gives null, and a report note then shows
     * only its title.
     */
    fun periodText(p: ReportPeriod): String? = when {
        p.year <= 0 -> null
        p.type == "quarter" && p.num in 1..4 -> tr("за {0} кв. {1}", p.num.toString(), p.year.toString())
        p.type == "half" && p.num in 1..2 -> tr("за {0} полугодие {1}", p.num.toString(), p.year.toString())
        p.type == "year" -> tr("за {0} год", p.year.toString())
        else -> null
    }

    /** Строка счёта: метка и, если есть, количество бумаг. */
    fun accountLine(a: AccountPart): String {
        // Example in Russian: 2.5 becomes " — 2,5 шт.", because every dot turns into a comma and
        // then the unit's dot is restored.
        val qStr = a.qty?.takeIf { it != 0.0 }?.let {
            if (I18n.isEn) " — ${pyG(it)} pcs"
            // Дробная часть через запятую, точка остаётся только в «шт.».
            else " — ${pyG(it)} шт.".replace(".", ",").replace(" шт,", " шт.")
        }.orEmpty()
        return a.label + qStr
    }

    /** Число как `%g` в Python: целое без дробной части, иначе 6 значащих цифр. */
    internal fun pyG(x: Double): String =
        if (x == Math.rint(x) && Math.abs(x) < 1e6) x.toLong().toString()
        else BigDecimal(x).round(MathContext(6, RoundingMode.HALF_EVEN)).stripTrailingZeros().toPlainString()

}
