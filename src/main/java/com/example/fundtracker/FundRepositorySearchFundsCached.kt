/*
 * Searches funds by keyword through an in-memory cache whose entries expire after CACHE_DURATION.
 * On a miss it tries the online search first and then the offline FundDatabase. Only non-empty
 * results are cached, so an empty search is retried on every call.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun FundRepository.searchFundsCached(keyword: String): List<FundSearchResult> = withContext(Dispatchers.IO) {
    // All whitespace is removed, not just the ends: "fund 001" becomes "fund001".
    val trimmedKeyword = keyword.trim().replace(Regex("\\s+"), "")
    if (!isValidFundSearchKeyword(trimmedKeyword)) return@withContext emptyList()
    // The lowercase form is used only as the cache key. Both searches receive the original casing.
    val normalizedKeyword = trimmedKeyword.lowercase(Locale.CHINA)
    val cached = searchCache[normalizedKeyword]
    // Each entry is a pair of results and the time they were stored in milliseconds.
    if (cached != null && System.currentTimeMillis() - cached.second < CACHE_DURATION) {
        return@withContext cached.first
    }

    val onlineResults = searchFundsRelaxed(trimmedKeyword)
    if (onlineResults.isNotEmpty()) {
        searchCache[normalizedKeyword] = Pair(onlineResults, System.currentTimeMillis())
        return@withContext onlineResults
    }

    val offlineResults = FundDatabase.searchAsResult(trimmedKeyword)
    if (offlineResults.isNotEmpty()) {
        searchCache[normalizedKeyword] = Pair(offlineResults, System.currentTimeMillis())
    }
    offlineResults
}
