/*
 * Loads a fund's top stock holdings and asset distribution on the IO dispatcher, merging two text
 * responses into one FundPortfolioDetail that is cached per trimmed code. A fresh cache hit is
 * returned unchanged, or, when forced, with only the top stocks' latest changes enriched again
 * before the entry is restamped. On a miss both endpoints are fetched, parsed and dated. Any
 * exception returns an empty detail, which is not cached.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.model.FundPortfolioDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FundRepository.fetchFundPortfolioDetail(
    code: String,
    forceRefreshTopStockChanges: Boolean
): FundPortfolioDetail = withContext(Dispatchers.IO) {
    val trimmed = code.trim()
    val cached = fundPortfolioCache[trimmed]
    if (cached != null && System.currentTimeMillis() - cached.second < CACHE_DURATION) {
        // A forced refresh keeps the cached dates and distribution, re-enriches only the top
        // stocks and resets the entry's timestamp, so the entry stays fresh longer.
        if (!forceRefreshTopStockChanges) return@withContext cached.first
        return@withContext cached.first.copy(
            topStocks = enrichTopStockLatestChanges(cached.first.topStocks)
        ).also { fundPortfolioCache[trimmed] = it to System.currentTimeMillis() }
    }

    try {
        // The lambda checks a body for holdings-related markers, and a null response is treated
        // below as an empty body, so parsing still runs on it.
        val stockResponse = apiClient.getText(ApiCatalog.fundPortfolioPositions(trimmed)) { body ->
            body.contains("股票") || body.contains("持仓") || body.contains("fundStocks", ignoreCase = true) || body.contains("GP")
        }
        val stockBody = stockResponse?.body.orEmpty()

        val allocationResponse = apiClient.getText(ApiCatalog.fundAssetAllocation(trimmed)) { body ->
            body.contains("股票") || body.contains("现金") || body.contains("资产") || body.contains("content", ignoreCase = true)
        }
        val allocationBody = allocationResponse?.body.orEmpty()

        val topStocks = enrichTopStockLatestChanges(parseTopStockHoldings(stockBody))
        // If the allocation body is blank, the distribution is parsed from the holdings body
        // instead.
        val assetDistribution = parseAssetDistribution(allocationBody.ifBlank { stockBody })

        // The holdings body's date wins over the allocation body's date, and the result is empty
        // when neither has one.
        val latestDate = listOf(
            extractLatestDate(stockBody),
            extractLatestDate(allocationBody)
        ).firstNotNullOfOrNull { it.takeIf(String::isNotBlank) }.orEmpty()

        // Enrichment runs on every parsed holding, but only the first ten are stored.
        FundPortfolioDetail(
            updateDate = latestDate.formatShortDate(),
            assetDistribution = assetDistribution,
            topStocks = topStocks.take(10)
        ).also {
            fundPortfolioCache[trimmed] = it to System.currentTimeMillis()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        FundPortfolioDetail()
    }
}
