/*
 * Fetches stock quotes in list order, each paired with the key watchItemKey builds from code and
 * secid.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchlistItem

suspend fun FundViewModel.fetchWatchStockQuotes(stockItems: List<WatchlistItem>) =
    stockItems.map { item ->
        val secid = watchItemKey(item.code, item.secid)
        secid to repository.fetchWatchStockQuote(item.code, item.secid, item.name)
    }
