/*
 * Builds a ranking of up to 20 items for a market and type. It queries each fs code, merges and
 * filters the items, orders them by change percent, then attaches trends.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.model.RankingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun isRankingPayload(body: String) = body.contains("\"diff\"")

suspend fun FundRepository.fetchRankings(
    market: String,
    type: String,
    sort: String
): List<RankingItem> = withContext(Dispatchers.IO) {
    try {
        // po is "1" only for "desc"; any other sort value gives "0" and ascending order below.
        val po = if (sort == "desc") "1" else "0"
        val rankings = rankingFsTypes(market, type).flatMap { fs ->
            val response = apiClient.getText(ApiCatalog.marketRankings(fs, po)) { isRankingPayload(it) }
            response?.let { parseRankingItems(it.body, market, type) } ?: emptyList()
        }
            .filter { item -> type != "sector" || item.name.isCoarseSectorName() }
            .distinctBy { it.secid.ifBlank { it.code } }
            .sortedWith(RankingChangeComparator(this@fetchRankings).let { comparator -> if (sort == "desc") comparator.reversed() else comparator })
            .take(20)

        attachRankingTrends(rankings)
    } catch (e: Exception) {
        println("获取排行榜异常: $market/$type/$sort, ${e.message}")
        e.printStackTrace()
        emptyList()
    }
}
