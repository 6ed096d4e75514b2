/*
 * Orders AccountPart values by the integer rank that rankOf assigns to each label, lowest rank
 * first.
 */
package com.privinia.ivest_control.domain.calendar

class AccountPartRankComparator<T>(
    private val rankOf: (String) -> Int,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(
        rankOf((a as AccountPart).label),
        rankOf((b as AccountPart).label),
    )
}
