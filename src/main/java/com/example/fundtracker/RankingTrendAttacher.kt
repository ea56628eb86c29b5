/*
 * Fetches trends for all ranking items at the same time, one async per item, and awaitAll keeps
 * the input order. Because of coroutineScope, an exception in any fetch cancels the others and is
 * passed up to the caller.
 */
package com.example.fundtracker

import com.example.fundtracker.model.RankingItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun FundRepository.attachRankingTrends(items: List<RankingItem>): List<RankingItem> = coroutineScope {
    if (items.isEmpty()) return@coroutineScope items
    items.map { item ->
        async { fetchRankingItemWithTrend(item) }
    }.awaitAll()
}
