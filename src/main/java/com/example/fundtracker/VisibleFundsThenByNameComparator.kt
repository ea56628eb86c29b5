/*
 * Chains a primary fund comparator with a display-name fallback; names compare as case-sensitive
 * strings, and funds whose primary keys and labels match still tie.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry

private class VisibleFundsThenByNameComparator(
    private val primary: Comparator<FundEntry>,
) : Comparator<FundEntry> {
    override fun compare(leftFund: FundEntry, rightFund: FundEntry): Int {
        val primaryCompare = primary.compare(leftFund, rightFund)
        // Ties fall back to the name, or the code when the name is blank.
        if (primaryCompare != 0) return primaryCompare
        return compareValues(
            leftFund.name.ifBlank { leftFund.code },
            rightFund.name.ifBlank { rightFund.code },
        )
    }
}
