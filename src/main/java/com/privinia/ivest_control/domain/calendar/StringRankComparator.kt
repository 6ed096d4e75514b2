/*
 * Orders plain strings by the integer rank that rankOf returns, lowest first; each element must be
 * a String.
 */
package com.privinia.ivest_control.domain.calendar

class StringRankComparator<T>(
    private val rankOf: (String) -> Int,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(
        rankOf(a as String),
        rankOf(b as String),
    )
}
