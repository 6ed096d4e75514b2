package com.privinia.ivest_control.domain.format

import com.privinia.ivest_control.domain.i18n.tr

/**
 * Контекст пересчёта — выбранная валюта и её курс к ₽. Для RUB с курсом 1 суммы остаются как есть.
 * На вход всегда рубли (`rub`), конвертация только в [Fx.of] / [Fx.amount].
 */
data class Fx(val currency: DisplayCurrency = DisplayCurrency.RUB, val rate: Double = 1.0) {

    val isRub: Boolean get() = currency == DisplayCurrency.RUB

    /** ₽ → выбранная валюта (сумма). */
    fun of(rub: Double): Double = rub / rate

    /**
     * The rate is rubles per unit: with rate 90, 9000 ₽ becomes 100. A null amount stays null.
     */
    fun of(rub: Double?): Double? = rub?.let { it / rate }

    /** Сумма в рублях → отформатированная сумма в выбранной валюте со знаком валюты. */
    fun amount(rub: Double): String = money(of(rub)) + " " + currency.sign

    /** Пояснение "по курсу {курс} ₽ за 1 {знак}"; для ₽ — пусто. */
    val rateText: String get() = if (isRub) "" else tr("по курсу {0} ₽ за 1 {1}", fmtNum(rate), currency.sign)

    companion object {
        /** Без пересчёта: ₽ по курсу 1. */
        val RUB = Fx(DisplayCurrency.RUB, 1.0)

        /**
         * Fx по выбранной валюте и курсам. Для RUB или когда положительного курса нет — [RUB].
         */
        fun pick(currency: DisplayCurrency, rates: Map<String, Double>): Fx {
            if (currency == DisplayCurrency.RUB) return RUB
            val r = rates[currency.code]
            // A zero or negative rate would make of() give infinity or flip signs, so it falls
            // back to RUB, matching DisplayCurrency.available.
            return if (r != null && r > 0.0) Fx(currency, r) else RUB
        }
    }
}
