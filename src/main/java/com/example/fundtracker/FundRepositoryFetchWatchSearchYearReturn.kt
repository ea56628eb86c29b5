package com.example.fundtracker

import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import kotlinx.coroutines.coroutineScope

suspend fun FundRepository.fetchWatchSearchYearReturn(result: WatchSearchResult): String? =
    coroutineScope {
        // The key combines type, code and secid, so a fund and a stock with the same code don't
        // share an entry.
        val cacheKey = "${result.type}:${result.code}:${result.secid}"
        watchSearchYearCache[cacheKey]?.let { cached ->
            if (System.currentTimeMillis() - cached.second < YEAR_RETURN_CACHE_DURATION) {
                return@coroutineScope cached.first
            }
        }
        val yearReturn = when (result.type) {
            WatchItemType.FUND -> fetchFundYearReturn(result.code)
            WatchItemType.STOCK -> fetchStockYearReturn(result.secid)
        }
        // A null result is cached too, so a failed lookup isn't repeated until the entry expires.
        watchSearchYearCache[cacheKey] = yearReturn to System.currentTimeMillis()
        yearReturn
    }
