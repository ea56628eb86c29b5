/*
 * Holdings snapshot with an update date, asset split and top stocks, all defaulting to empty
 * values.
 */
package com.example.fundtracker.model

data class FundPortfolioDetail(
    val updateDate: String = "",
    val assetDistribution: FundAssetDistribution = FundAssetDistribution(),
    val topStocks: List<FundTopStockHolding> = emptyList()
)
