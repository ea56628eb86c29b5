/*
 * Loads the index quotes and the ranking list for one market and stores each in that market's map
 * on the view model. Index configs are built from the market's secid list, and any exception is
 * printed and swallowed so the caller never sees a failure.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.IndexConfig

internal suspend fun FundViewModel.fetchMarketData(market: String) {
    try {
        // An unknown market yields no index configs.
        val indicesForMarket = FundDatabase.marketIndices[market] ?: emptyList()
        val indexConfigs = indicesForMarket.map { secid ->
            val config = FundDatabase.defaultIndexConfigs.find { it.secid == secid }
            // Secids without a default config use the secid itself as the name.
            IndexConfig(secid, config?.name ?: secid, true)
        }
        val indices = repository.fetchMarketIndices(indexConfigs)
        // Ranking type and sort order are read from the view model's state at the moment of the
        // call.
        val rankings = repository.fetchRankings(market, rankingType.value, sortOrder.value)
        // Empty results keep the previously stored data rather than clearing it.
        if (indices.isNotEmpty()) marketIndexDataMap[market] = indices
        if (rankings.isNotEmpty()) rankingsMap[market] = rankings
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
