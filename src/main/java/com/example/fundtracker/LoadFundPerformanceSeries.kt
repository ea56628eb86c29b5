/*
 * Returns the fund's cached performance series, otherwise fetches it without caching it.
 */
package com.example.fundtracker

internal suspend fun FundViewModel.loadFundPerformanceSeries(fundCode: String) =
    fundPerformanceSeries[fundCode] ?: repository.fetchFundPerformanceSeries(fundCode)
