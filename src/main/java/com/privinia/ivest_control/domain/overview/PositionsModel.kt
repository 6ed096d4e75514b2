/*
 * Supplies the logic behind a positions table: column titles, change-field keys and row ordering,
 * all keyed by a period string. Any period other than month or all is handled as day.
 * columnTitles, changeFields, change and sortRows share one layout: indices 3 and 4 hold the
 * period change amount and percent, and index 5 holds the value. For the all-time period, rows and
 * groups fall back to pl when plTotal is null, and sorting follows the same fallback.
 */
package com.privinia.ivest_control.domain.overview

import com.privinia.ivest_control.domain.i18n.tr

/** Логика таблицы позиций. */
object PositionsModel {

    const val PERIOD_DAY = "day"
    const val PERIOD_MONTH = "month"
    const val PERIOD_ALL = "all"

    /**
     * The eight titles here and in SHORT_COLUMNS line up by index with SORT_FIELDS, which sortRows
     * reads by position.
     */
    val COLUMNS = listOf(
        "Инструмент", "Количество", "Цена", "За день", "За день, %",
        "Стоимость", "Доход за весь срок", "Доход за весь срок, %",
    )

    val SHORT_COLUMNS = listOf("Инструмент", "Кол-во", "Цена", "День", "День, %", "Стоим.", "Доход", "Доход, %")

    /**
     * sortRows treats the first index of this range as the amount column and the other as the
     * percent column.
     */
    val CHANGE_COLUMNS = 3..4
    const val VALUE_COLUMN = 5

    /** Заголовки колонок для периода; короткие — с сокращённой шапкой. */
    fun columnTitles(period: String = PERIOD_DAY, short: Boolean = false): List<String> {
        // The copy lets indices 3 and 4 be replaced without changing the shared lists; tr is
        // applied only after the replacement.
        val c = (if (short) SHORT_COLUMNS else COLUMNS).toMutableList()
        val (change, changePct) = when (period) {
            PERIOD_ALL -> if (short) "Весь срок" to "Весь срок, %"
            else "За все время" to "За все время, %"
            PERIOD_MONTH -> if (short) "Месяц" to "Месяц, %"
            else "За месяц" to "За месяц, %"
            else -> if (short) "День" to "День, %"
            else "За день" to "За день, %"
        }
        c[3] = change
        c[4] = changePct
        return c.map { tr(it) }
    }

    /** (ключ суммы, ключ %) колонки изменения для периода. */
    fun changeFields(period: String): Pair<String, String> = when (period) {
        PERIOD_MONTH -> "month" to "month_pct"
        PERIOD_ALL -> "pl_total" to "pl_total_pct"
        else -> "day" to "day_pct"
    }

    /** Срочные вклады в начале таблицы, бессрочные, без процентов и закрытые — после. */
    fun termDepositsFirst(rows: List<PositionRow>): List<PositionRow> =
        rows.sortedBy { r ->
            val d = r.deposit
            // Order of checks matters: a closed deposit with interest none ranks 3, not 2. Plain
            // positions and dated term deposits both rank 0, and the stable sort keeps their input
            // order.
            when {
                d == null -> 0
                d.closed -> 3
                d.interest == "none" -> 2
                d.closes == null -> 1
                else -> 0
            }
        }

    /** Изменение (сумма, %) строки за период. */
    fun change(row: PositionRow, period: String): Pair<Double?, Double?> = when (period) {
        PERIOD_MONTH -> row.month to row.monthPct
        PERIOD_ALL -> when {
            // When plTotal is set, its percent is used even if plTotalPct is null.
            row.plTotal != null -> row.plTotal to row.plTotalPct
            else -> row.pl to row.plPct
        }
        else -> row.day to row.dayPct
    }

    /** Изменение группы за период. */
    fun change(group: PositionGroup, period: String): Double? = when (period) {
        PERIOD_MONTH -> group.month
        PERIOD_ALL -> group.plTotal ?: group.pl
        else -> group.day
    }

    /**
     * Доход вклада за день / за всё время.
     * null, если неприменимо.
     */
    fun depositChange(row: PositionRow, period: String): Pair<Double, Double>? {
        val dep = row.deposit ?: return null
        // The amount check also keeps the percent division on the return line from dividing by
        // zero.
        if (dep.interest == "none" || dep.closed || dep.amount <= 0) return null
        // Example with principal 100000, amount 90000, accrued 500 and income 200: all-time gives
        // 10000 + 500 + 200 = 10700, about 11.89%. Day at rate 12 gives 100000 * 12 / 100 / 365 ≈
        // 32.88, about 0.037%.
        val diff = if (period == PERIOD_ALL) {
            (dep.principal - dep.amount).coerceAtLeast(0.0) + dep.accrued + (row.income ?: 0.0)
        } else {
            dep.principal * dep.rate / 100 / 365
        }
        return diff to diff / dep.amount * 100
    }

    /** Рублёвый кэш: `group == currency` + RUB. */
    fun isRubCash(row: PositionRow): Boolean =
        row.group == "currency" && (row.key == "CASH" || row.ticker.uppercase().startsWith("RUB") || row.name == "Рубли")

    /** Сортировка строк по колонке; без колонки — по стоимости по убыванию, пустые значения в конце. */
    fun sortRows(
        rows: List<PositionRow>,
        column: Int?,
        descending: Boolean = true,
        period: String = PERIOD_DAY,
    ): List<PositionRow> {
        // Negating value gives descending order by value.
        if (column == null) return rows.sortedBy { -it.value }
        val field = when (column) {
            in CHANGE_COLUMNS -> {
                val (cash, pct) = changeFields(period)
                // For example, month period with column 4 yields month_pct, and column 3 yields
                // month.
                if (column != CHANGE_COLUMNS.first) pct else cash
            }
            else -> SORT_FIELDS[column]
        }
        // Currency and gold rows sort by name, others by ticker, and both are compared in
        // lowercase.
        if (field == "name") {
            val key: (PositionRow) -> String = {
                (if (it.group == "currency" || it.group == "gold") it.name else it.ticker).lowercase()
            }
            return if (descending) rows.sortedByDescending(key) else rows.sortedBy(key)
        }
        // Rows whose field is null are split off before sorting and appended afterwards, so they
        // end up last in either direction.
        val (with, without) = rows.partition { number(it, field) != null }
        val ordered = if (descending) with.sortedByDescending { number(it, field) }
        else with.sortedBy { number(it, field) }
        return ordered + without
    }

    /**
     * Column indices outside 0..7 make the lookup throw.
     */
    private val SORT_FIELDS = listOf(
        "name", "qty", "price", "day", "day_pct", "value", "pl", "pl_pct",
    )

    /**
     * Unknown keys give null, which sends every row to the unsorted tail. The pl_total keys repeat
     * the fallback used by change.
     */
    private fun number(r: PositionRow, field: String): Double? = when (field) {
        "qty" -> r.qty
        "price" -> r.price
        "day" -> r.day
        "day_pct" -> r.dayPct
        "pl_pct" -> r.plPct
        "pl" -> r.pl
        "month" -> r.month
        "month_pct" -> r.monthPct
        "pl_total" -> r.plTotal ?: r.pl
        "pl_total_pct" -> if (r.plTotal != null) r.plTotalPct else r.plPct
        "value" -> r.value
        else -> null
    }
}
