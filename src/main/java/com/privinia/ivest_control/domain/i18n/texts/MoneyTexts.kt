/*
 * Maps Russian fragments of amount and change captions, and the units that payouts are quoted in,
 * to English.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * The since and today fragments start with a space in both key and value. This marks them as
 * pieces read after other text. A lookup has to include that space to match, and the space carries
 * over into the English.
 */
val MONEY_TEXTS: Map<String, String> = mapOf(
    "ещё не обновлялся" to "not updated yet",
    "изменение за сегодня появится после обновления" to "today's change will appear after the update",
    " с {0}" to " since {0}",
    " за сегодня" to " today",
    "без изменений" to "no change",
    "без изменений за все время" to "no change over all time",
    " за все время" to " all time",
    "Рост цен бумаг с 1-го числа (купленные в этом месяце — от цены покупки) + полученные купоны" to "Price change since the 1st of the month (for securities bought this month — since purchase) plus coupons received",
    "Не посчитаны (нет цены на 1-е число): {0}" to "Not calculated (no price for the 1st of the month): {0}",
    "часть портфелей" to "some portfolios",
    "размер ещё не объявлен" to "amount not announced yet",
    "за бумагу" to "per security",
    "на акцию" to "per share",
    "на пай" to "per unit",
)
