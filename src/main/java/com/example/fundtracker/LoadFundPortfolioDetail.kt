/*
 * Fetches a fund's portfolio detail from the repository, always passing true.
 */
package com.example.fundtracker

internal suspend fun FundViewModel.loadFundPortfolioDetail(fundCode: String) =
    repository.fetchFundPortfolioDetail(fundCode, true)
