/*
 * Suspending wrapper that passes the market name on to the view model's loadMarketData.
 */
package com.example.fundtracker.ui.screens

import com.example.fundtracker.FundViewModel

internal suspend fun marketScreenLoadMarketData(viewModel: FundViewModel, market: String) {
    viewModel.loadMarketData(market)
}
