/*
 * Compares two funds by a number derived from the view model's holdings, so it can head a chain
 * whose wrappers break ties. For each side it finds the holding with the fund's code and takes
 * daily profit, daily change percent, confirmed total profit, its rate, or confirmed value,
 * depending on the sort option.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundSortOption

/**
 * Orders funds by the metric of the chosen sort option, read from the fund's matching holding. A
 * fund without a holding scores 0.0.
 */
internal class VisibleFundsHoldingMetricComparator(
    private val sortOption: FundSortOption,
    private val viewModel: FundViewModel,
) : Comparator<FundEntry> {
    override fun compare(leftFund: FundEntry, rightFund: FundEntry): Int {
        // Under UPDATE_TIME every fund scores 0.0, so this comparator always ties and a later
        // comparator decides the order.
        val leftMetric = if (sortOption == FundSortOption.UPDATE_TIME) {
            0.0
        } else {
            // find returns the first holding with a matching code, so only that one counts if
            // several share the code.
            val leftHolding = viewModel.holdings.find { holding ->
                holding.fundCode == leftFund.code
            }
            // This when has no else branch and is exhaustive over FundSortOption, so adding an
            // option will not compile until both sides handle it.
            when (sortOption) {
                // The view model's current estimation setting is passed in, so the same funds can
                // sort differently after it changes.
                FundSortOption.DAILY_PROFIT ->
                    leftHolding?.getDailyMetric(leftFund, viewModel.fundEstimationEnabled.value)?.profit ?: 0.0
                // Unlike the other options, a rate is still computed for a fund without a holding,
                // using a new FundHolding built from its code.
                FundSortOption.DAILY_PROFIT_RATE ->
                    (leftHolding ?: FundHolding(leftFund.code))
                        .getDailyMetric(leftFund, viewModel.fundEstimationEnabled.value)
                        ?.changePercent ?: 0.0
                // Example: a fund with no holding scores 0.0, so in ascending order it sorts after
                // a holding whose profit is -20.0 and before one whose profit is 150.0.
                FundSortOption.HOLDING_PROFIT -> leftHolding?.getConfirmedTotalProfit(leftFund) ?: 0.0
                FundSortOption.HOLDING_PROFIT_RATE ->
                    leftHolding?.getConfirmedTotalProfitRate(leftFund) ?: 0.0
                FundSortOption.AMOUNT -> leftHolding?.getConfirmedValue(leftFund) ?: 0.0
                // CUSTOM also ties for every pair, leaving the order to later comparators.
                FundSortOption.UPDATE_TIME, FundSortOption.CUSTOM -> 0.0
            }
        }
        // This block must mirror the left side step for step; if the two differ, compare(a, b) and
        // compare(b, a) disagree.
        val rightMetric = if (sortOption == FundSortOption.UPDATE_TIME) {
            0.0
        } else {
            val rightHolding = viewModel.holdings.find { holding ->
                holding.fundCode == rightFund.code
            }
            when (sortOption) {
                FundSortOption.DAILY_PROFIT ->
                    rightHolding?.getDailyMetric(rightFund, viewModel.fundEstimationEnabled.value)?.profit ?: 0.0
                FundSortOption.DAILY_PROFIT_RATE ->
                    (rightHolding ?: FundHolding(rightFund.code))
                        .getDailyMetric(rightFund, viewModel.fundEstimationEnabled.value)
                        ?.changePercent ?: 0.0
                FundSortOption.HOLDING_PROFIT -> rightHolding?.getConfirmedTotalProfit(rightFund) ?: 0.0
                FundSortOption.HOLDING_PROFIT_RATE ->
                    rightHolding?.getConfirmedTotalProfitRate(rightFund) ?: 0.0
                FundSortOption.AMOUNT -> rightHolding?.getConfirmedValue(rightFund) ?: 0.0
                FundSortOption.UPDATE_TIME, FundSortOption.CUSTOM -> 0.0
            }
        }
        // Both metrics, including the linear holdings search, are recomputed on every comparison.
        return compareValues(leftMetric, rightMetric)
    }
}
