/*
 * Plain JVM unit tests, with no Android runner, of DepositForm's ready flag and termText and of
 * ThousandsTransformation's grouping and cursor mapping.
 */
package com.privinia.ivest_control.trades

import androidx.compose.ui.text.AnnotatedString
import com.privinia.ivest_control.ui.portfolio.DepositForm
import com.privinia.ivest_control.ui.portfolio.DepositKind
import com.privinia.ivest_control.ui.portfolio.ThousandsTransformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** Правила форм сделки и вклада, на которых стоят экраны. */
class FormRulesTest {
    private val day = LocalDate.of(2026, 3, 15)

    @Test
    fun depositReadyDependsOnTheKind() {
        // An amount with a space between thousands and a decimal comma counts as a valid number.
        val money = DepositForm(kind = DepositKind.MONEY, name = "Счёт", amount = "1 000,5", opened = day)
        // Деньгам на счёте ставка и срок не нужны; вкладу нужен конец позже начала.
        assertTrue(money.ready)
        assertFalse(money.copy(amount = "0").ready)
        val deposit = money.copy(kind = DepositKind.DEPOSIT, rate = "100", closes = day.plusMonths(3))
        assertTrue(deposit.ready)
        assertFalse(deposit.copy(closes = day).ready)
        // A rate of exactly 100 is accepted, as the line above shows, but 100,01 is not.
        assertFalse(deposit.copy(rate = "100,01").ready)
        // Накопительный — без даты окончания.
        assertTrue(deposit.copy(kind = DepositKind.SAVINGS, closes = null).ready)
        // The term counted from the opening day to three months later.
        assertEquals("3 месяца", deposit.termText)
    }

    @Test
    fun thousandsAreGroupedOnlyInTheIntegerPartAndTheCursorFollows() {
        val t = ThousandsTransformation.filter(AnnotatedString("1234567,891"))
        // "1234567,891" has 11 characters; two spaces in the integer part make 13, and the
        // fraction stays ungrouped.
        assertEquals("1 234 567,891", t.text.text)
        // Original offset 1, after "1", maps to 2, after "1 ".
        assertEquals(2, t.offsetMapping.originalToTransformed(1))
        // The end, 11, maps to the end, 13.
        assertEquals(13, t.offsetMapping.originalToTransformed(11))
        // Курсор на вставленном пробеле встаёт перед следующей цифрой.
        assertEquals(1, t.offsetMapping.transformedToOriginal(1))
        // Transformed offsets 1 and 2 both map back to original 1.
        assertEquals(1, t.offsetMapping.transformedToOriginal(2))
    }
}
