/*
 * Returns a copy of the item whose trend comes from fetchStockTrend, or an empty trend when the
 * secid is blank or no trend is returned.
 */
package com.example.fundtracker

import com.example.fundtracker.model.RankingItem

internal suspend fun FundRepository.fetchRankingItemWithTrend(item: RankingItem): RankingItem {
    val trend = item.secid
        .takeIf { it.isNotBlank() }
        ?.let { fetchStockTrend(it) }
        .orEmpty()
    return item.copy(trend = trend)
}
