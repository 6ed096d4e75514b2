/*
 * Extends another comparator with a tie-break that compares map entry keys in natural order.
 */
package com.privinia.ivest_control.domain.calendar

class ThenByKeyComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        // Reached only on a tie; a null key sorts before any other key.
        return compareValues(
            (a as Map.Entry<Comparable<Comparable<*>?>?, *>).key,
            (b as Map.Entry<Comparable<Comparable<*>?>?, *>).key,
        )
    }
}
