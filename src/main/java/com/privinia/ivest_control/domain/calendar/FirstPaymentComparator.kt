/*
 * Puts entries whose DayInfo value has nonzero payments before those with zero, because false
 * sorts before true.
 */
package com.privinia.ivest_control.domain.calendar

class FirstPaymentComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(
        (a as Map.Entry<*, *>).value.let { (it as DayInfo).payments == 0 },
        (b as Map.Entry<*, *>).value.let { (it as DayInfo).payments == 0 },
    )
}
