/*
 * Chains a primary fund comparator with an update-time fallback that acts only under UPDATE_TIME;
 * under any other option a primary tie stays a tie.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundSortOption

internal class VisibleFundsThenByUpdateTimeComparator(
    private val primary: Comparator<FundEntry>,
    private val sortOption: FundSortOption,
) : Comparator<FundEntry> {
    override fun compare(leftFund: FundEntry, rightFund: FundEntry): Int {
        val primaryCompare = primary.compare(leftFund, rightFund)
        // Example: under UPDATE_TIME, estimate times "09:15" and "14:30" put "09:15" first. A fund
        // with neither time becomes "" and sorts before both.
        if (primaryCompare != 0) return primaryCompare
        // Only UPDATE_TIME compares times: estimateTime unless it is blank, otherwise time, with
        // null treated as empty. Other options compare "" with "", which always ties.
        val leftTime = if (sortOption == FundSortOption.UPDATE_TIME) {
            (leftFund.estimateTime ?: "").ifBlank { leftFund.time ?: "" }
        } else {
            ""
        }
        val rightTime = if (sortOption == FundSortOption.UPDATE_TIME) {
            (rightFund.estimateTime ?: "").ifBlank { rightFund.time ?: "" }
        } else {
            ""
        }
        // Times compare as plain strings, so the order is lexical.
        return compareValues(leftTime, rightTime)
    }
}
