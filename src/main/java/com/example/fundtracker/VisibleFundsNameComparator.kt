/*
 * Gives a name-only fund comparator; compareValues on Strings gives case-sensitive order by
 * character code, not locale collation.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry

/**
 * Sorts by display name, using the code when the name is blank.
 */
private class VisibleFundsNameComparator : Comparator<FundEntry> {
    override fun compare(leftFund: FundEntry, rightFund: FundEntry): Int = compareValues(
        leftFund.name.ifBlank { leftFund.code },
        rightFund.name.ifBlank { rightFund.code },
    )
}
