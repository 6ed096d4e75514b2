/*
 * Checks the formatting helpers against the global I18n.lang: rub and money change separators with
 * the language, maskMoney hides amounts, and pyFixedRu spells NaN and infinity. The language is
 * shared state, so @After sets it back to RU.
 */
package com.privinia.ivest_control.domain

import com.privinia.ivest_control.domain.format.maskMoney
import com.privinia.ivest_control.domain.format.money
import com.privinia.ivest_control.domain.format.pyFixedRu
import com.privinia.ivest_control.domain.format.rub
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.Lang
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @After
    fun russian() {
        I18n.lang = Lang.RU
    }

    @Test
    fun moneyTextsFollowTheLanguage() {
        I18n.lang = Lang.RU
        // 1234567.8 rounds to 1 234 568 whole roubles; RU groups with spaces and EN with commas,
        // and money keeps two decimals behind a minus sign.
        assertEquals("1 234 568 ₽", rub(1234567.8))
        assertEquals("−12,50", money(-12.5))
        I18n.lang = Lang.EN
        assertEquals("1,234,568 ₽", rub(1234567.8))
        assertEquals("−12.50", money(-12.5))
    }

    @Test
    fun maskHidesEveryAmountButKeepsTheCurrency() {
        // Each amount, sign included, becomes five dots, while the words and the ₽ and $ signs
        // stay.
        assertEquals("Итого ••••• ₽, доход ••••• $", maskMoney("Итого 1 234 ₽, доход +56,70 $"))
    }

    @Test
    fun nanAndInfinityPrintAsPythonDoes() {
        assertEquals("nan", pyFixedRu(Double.NaN, 2))
        assertEquals("-inf", pyFixedRu(Double.NEGATIVE_INFINITY, 2))
    }
}
