/*
 * Chains a primary fund comparator with a fallback on each fund's position in the view model's
 * fund list, found by code on every tie.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry

private class VisibleFundsThenByListPositionComparator(
    private val primary: Comparator<FundEntry>,
    private val viewModel: FundViewModel,
) : Comparator<FundEntry> {
    override fun compare(leftFund: FundEntry, rightFund: FundEntry): Int {
        val primaryCompare = primary.compare(leftFund, rightFund)
        // Ties keep the order of viewModel.funds.
        if (primaryCompare != 0) return primaryCompare
        // A code missing from the list maps to Int.MAX_VALUE, so that fund sorts after every
        // listed one, and two missing funds tie.
        val leftIndex = viewModel.funds
            .indexOfFirst { fund -> fund.code == leftFund.code }
            .takeIf { index -> index >= 0 }
            ?: Int.MAX_VALUE
        val rightIndex = viewModel.funds
            .indexOfFirst { fund -> fund.code == rightFund.code }
            .takeIf { index -> index >= 0 }
            ?: Int.MAX_VALUE
        return compareValues(leftIndex, rightIndex)
    }
}
