/*
 * Refreshes one market's index quotes and rankings by running both fetches concurrently on the IO
 * dispatcher in the caller's scope. Both are awaited before either view model map is updated. The
 * loading flag is touched only when showRefreshEffect is set, and it is reset in finally.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.IndexConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.refreshMarketData(
    viewModel: FundViewModel,
    showRefreshEffect: Boolean,
    market: String,
) {
    if (showRefreshEffect) viewModel.rankingsLoading.value = true
    try {
        val indexSecIds = FundDatabase.marketIndices[market] ?: emptyList()
        val indexConfigs = indexSecIds.map { secid ->
            val found = FundDatabase.defaultIndexConfigs.find { it.secid == secid }
            // An index whose secid has no default config entry uses the secid as its name.
            IndexConfig(secid = secid, name = found?.name ?: secid, enabled = true)
        }
        val indicesDeferred = async(Dispatchers.IO) { viewModel.repository.fetchMarketIndices(indexConfigs) }
        val rankingsDeferred = async(Dispatchers.IO) {
            viewModel.repository.fetchRankings(
                market,
                viewModel.rankingType.value,
                viewModel.sortOrder.value,
            )
        }
        val indices = indicesDeferred.await()
        val rankings = rankingsDeferred.await()
        // Empty results keep data already cached for this market instead of clearing it.
        if (indices.isNotEmpty()) {
            viewModel.marketIndexDataMap[market] = indices
        }
        if (rankings.isNotEmpty()) {
            viewModel.rankingsMap[market] = rankings
        }
    } catch (e: Exception) {
        // Failures are only logged, and the maps keep their previous entries.
        e.printStackTrace()
    } finally {
        if (showRefreshEffect) viewModel.rankingsLoading.value = false
    }
}
