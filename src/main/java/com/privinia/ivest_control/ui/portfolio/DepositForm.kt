/*
 * Keeps the fields of the account form, with amount and rate as raw strings. From them it derives
 * a readable term, a readiness check and the interest modes for the chosen kind.
 */
package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.format.plural
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Данные формы счёта — создание или правка. */
data class DepositForm(
    /** Если задан — правим существующий счёт, иначе заводим новый. */
    val editId: Long? = null,
    val kind: DepositKind = DepositKind.DEPOSIT,
    val name: String = "",
    val amount: String = "",
    val currency: String = "RUB",
    val rate: String = "",
    val opened: LocalDate,
    val closes: LocalDate? = null,
    val interest: String = "end",
    val note: String = "",
    val reopen: Boolean = false,
) {
    /** Срок счёта словами: «3 месяца», «182 дня». */
    val termText: String
        get() {
            val end = closes ?: return ""
            val days = ChronoUnit.DAYS.between(opened, end)
            // A same-day or reversed range gives an empty string, not zero days.
            if (days <= 0) return ""
            val months = ChronoUnit.MONTHS.between(opened, end)
            // A date range counts as whole months only on an exact landing: opened 1 Mar and
            // closing 1 Jun gives 3 months, while closing 2 Jun gives 93 days.
            val exactMonths = months > 0 && opened.plusMonths(months) == end
            return when {
                // Exact multiples of twelve months read as years, so 24 months gives 2.
                exactMonths && months % 12 == 0L ->
                    plural((months / 12).toInt(), "год", "года", "лет")
                exactMonths ->
                    plural(months.toInt(), "месяц", "месяца", "месяцев")
                else -> plural(days.toInt(), "день", "дня", "дней")
            }
        }

    val ready: Boolean
        get() {
            // A blank name, or an amount that fails to parse or is not positive, fails.
            if (name.isBlank() || (TradesViewModel.number(amount) ?: 0.0) <= 0.0) return false
            if (kind == DepositKind.MONEY) return true
            val pct = TradesViewModel.number(rate)
            // The rate must parse and lie within 0 to 100 inclusive.
            if (pct == null || pct !in 0.0..100.0) return false
            // Only DEPOSIT needs a close date strictly after opening; SAVINGS passes here.
            return kind != DepositKind.DEPOSIT ||
                (closes?.isAfter(opened) == true)
        }

    /** Способы начисления, из которых можно выбирать для этого вида счёта. */
    val interestModes: List<String>
        get() = when (kind) {
            DepositKind.DEPOSIT -> DepositsViewModel.INTEREST
            // Savings get the deposit modes minus "end".
            DepositKind.SAVINGS -> DepositsViewModel.INTEREST - "end"
            DepositKind.MONEY -> emptyList()
        }
}
