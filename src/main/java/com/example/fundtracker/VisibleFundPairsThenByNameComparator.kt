/*
 * Wraps a comparator over pairs of fund entries, so that pairs the primary comparator ties on are
 * ordered by display name.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry

/**
 * Breaks ties by the second entry's name, or its code when the name is blank. The nullable first
 * entry is never read here.
 */
private class VisibleFundPairsThenByNameComparator(
    private val primary: Comparator<Pair<FundEntry?, FundEntry>>,
) : Comparator<Pair<FundEntry?, FundEntry>> {
    override fun compare(
        leftItem: Pair<FundEntry?, FundEntry>,
        rightItem: Pair<FundEntry?, FundEntry>,
    ): Int {
        // Whenever the primary comparator returns nonzero, its result alone decides.
        val primaryCompare = primary.compare(leftItem, rightItem)
        if (primaryCompare != 0) return primaryCompare
        return compareValues(
            leftItem.second.name.ifBlank { leftItem.second.code },
            rightItem.second.name.ifBlank { rightItem.second.code },
        )
    }
}
