/*
 * Fetches a quote for each watched fund in list order, pairing it with the fund code.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchlistItem

suspend fun FundViewModel.fetchWatchFundQuotes(fundItems: List<WatchlistItem>) =
    fundItems.map { item ->
        item.code to repository.fetchWatchFundQuote(item.code, item.name)
    }
