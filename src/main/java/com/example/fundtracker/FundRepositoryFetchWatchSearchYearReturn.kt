/*
 * Returns a one-year return text for a fund or stock search result. It caches the text per type,
 * code and secid for YEAR_RETURN_CACHE_DURATION milliseconds; funds are looked up by code, stocks
 * by secid.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FundRepository.fetchWatchSearchYearReturn(result: WatchSearchResult): String =
    withContext(Dispatchers.IO) {
        val cacheKey = "${result.type}:${result.code}:${result.secid}"
        // Each entry pairs the value with its store time; an expired entry is not removed but
        // overwritten after refetching.
        watchSearchYearCache[cacheKey]?.let { cached ->
            if (System.currentTimeMillis() - cached.second < YEAR_RETURN_CACHE_DURATION) {
                return@withContext cached.first
            }
        }
        val yearReturn = when (result.type) {
            WatchItemType.FUND -> fetchFundYearReturn(result.code)
            WatchItemType.STOCK -> fetchStockYearReturn(result.secid)
        }
        // A "-" result is cached too, so a failed lookup isn't repeated until the entry expires.
        watchSearchYearCache[cacheKey] = yearReturn to System.currentTimeMillis()
        yearReturn
    }
