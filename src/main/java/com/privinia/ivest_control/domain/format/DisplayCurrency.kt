package com.privinia.ivest_control.domain.format

/**
 * Валюта отображения сумм.
 */
enum class DisplayCurrency(val code: String, val sign: String) {
    /**
     * These codes are the keys looked up in rate maps; RUB never needs a rate entry because it is
     * checked first.
     */
    RUB("RUB", "₽"),
    USD("USD", "$"),
    EUR("EUR", "€");

    companion object {
        /** Валюта по коду; неизвестный код или null — ₽. */
        fun of(code: String?): DisplayCurrency =
            entries.firstOrNull { it.code == code } ?: RUB

        /**
         * Валюты, доступные для выбора, — только те, для которых есть положительный курс.
         * ₽ доступен всегда.
         */
        fun available(rates: Map<String, Double>): List<DisplayCurrency> =
            entries.filter { it == RUB || (rates[it.code] ?: 0.0) > 0.0 }
    }
}
