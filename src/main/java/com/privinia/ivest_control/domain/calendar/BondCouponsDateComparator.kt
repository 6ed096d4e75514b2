/*
 * Sorts map entries by their LocalDate key, earliest first; each element must be such an entry.
 */
package com.privinia.ivest_control.domain.calendar

import java.time.LocalDate

class BondCouponsDateComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(
        (a as Map.Entry<*, *>).key as LocalDate,
        (b as Map.Entry<*, *>).key as LocalDate,
    )
}
