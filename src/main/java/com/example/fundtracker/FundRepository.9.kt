package com.example.fundtracker

import com.example.fundtracker.model.AiScreenshotImportItem
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.model.WatchItemType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FundRepository {
    fun parseAiScreenshotImportItems(body: String): List<AiScreenshotImportItem> {
        // With no brace pair found, the raw body is parsed as is, and JSONObject throws if it is
        // not valid JSON.
        val jsonPart = extractJsonObject(body) ?: body
        val root = JSONObject(jsonPart)
        val items = root.optJSONArray("items") ?: JSONArray()
        // Entries that are not objects are skipped rather than failing the whole import.
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val rawCode = item.optString("c", item.optString("fund_code", item.optString("code", ""))).trim()
            val rawName = item.optString("n", item.optString("fund_name", item.optString("name", ""))).trim()
            // Items with a name but no usable code are kept with an empty code.
            if (rawCode.isBlank() && rawName.isBlank()) return@mapNotNull null
            // A standalone six-digit fund code, not part of a longer number
            val code = Regex("""(?<![\d.,])\d{6}(?![\d.,])""").find(rawCode)?.value.orEmpty()
            AiScreenshotImportItem(
                code = code,
                name = rawName,
                holdingAmount = optDoubleFlexible(item, "a", "holding_amount", "amount", "持有金额"),
                holdingProfit = optDoubleFlexible(item, "p", "holding_profit", "profit", "持有收益"),
                holdingRate = optDoubleFlexible(item, "r", "holding_rate", "rate", "持有收益率", "收益率"),
                holdingCost = optDoubleFlexible(item, "t", "holding_cost", "cost", "持仓成本", "成本价"),
                confidence = optDoubleFlexible(item, "confidence"),
                warning = item.optString("warning", ""),
                source = item.optString("source", "AI").ifBlank { "AI" }
            )
        }
    }

    suspend fun searchFunds(keyword: String): List<WatchSearchResult> = withContext(Dispatchers.IO) {
        emptyList<WatchSearchResult>()
    }

    suspend fun searchWatchlist(keyword: String, type: WatchItemType): List<WatchSearchResult> =
        withContext(Dispatchers.IO) {
            val q = keyword.trim()
            // A blank keyword returns before any search runs.
            if (q.isBlank()) return@withContext emptyList()
            when (type) {
                WatchItemType.FUND -> searchFunds(q)
                WatchItemType.LISTED_FUND -> searchListedFunds(q)
                WatchItemType.STOCK, WatchItemType.SECTOR -> searchEastmoneyDecisionSecurity(q, type)
            }
        }

    // Strips markdown code fences and returns the outermost {...} block, if any
    private fun extractJsonObject(body: String): String? {
        val withoutJsonFence = Regex("```json\\s*").replace(body, "")
        val cleaned = Regex("```\\s*").replace(withoutJsonFence, "").trim()
        val start = cleaned.indexOf('{')
        // Taking the first '{' and the last '}' keeps nested objects whole, but any braces in text
        // around the JSON are swept in too.
        val end = cleaned.lastIndexOf('}')
        return if (start >= 0 && end > start) {
            cleaned.substring(start, end + 1)
        } else {
            null
        }
    }

    data class FundNavPoint(
        val date: String,
        val nav: Double,
        val cumulative: Double,
        val change: String = "-"
    )

    data class StockLatestQuote(
        val name: String = "",
        val price: String = "--",
        val change: String = "-",
        val date: String = "",
        val isPositive: Boolean = true
    )

    data class StockKlinePoint(
        val date: String,
        val close: Double,
        val preClose: Double,
        val name: String = ""
    )

    data class ListedFundMarketQuote(
        val code: String,
        val name: String = "",
        val price: Double,
        val change: String = "-",
        val date: String = ""
    )

    data class TopStockSecidCandidate(
        val code: String,
        val name: String,
        val secid: String,
        val market: String,
        val quoteId: String
    ) {
        fun scoreFor(stock: FundTopStockHolding): Int {
            val stockCode = stock.code.trim().uppercase(Locale.US)
            val actualCode = code.trim().uppercase(Locale.US).substringBefore(".")
            // Without a dot, substringAfter returns the whole quote id, so "105.AAPL" gives "AAPL"
            // and a bare "AAPL" stays "AAPL".
            val actualQuote = quoteId.trim().uppercase(Locale.US).substringAfter(".", quoteId.trim().uppercase(Locale.US))
            var score = 0
            // An exact code match (120) outweighs every other bonus combined (80 + 50 + 20 + 10 =
            // 160 only when all apply), so code hits dominate the ranking.
            if (stockCode.isNotBlank() && (actualCode == stockCode || actualQuote == stockCode)) score += 120
            if (stock.name.isNotBlank() && name.contains(stock.name, ignoreCase = true)) score += 80
            if (stock.name.isNotBlank() && stock.name.contains(name, ignoreCase = true)) score += 50
            // The secid prefix bonus and the market bonus can both apply, adding up to 30.
            if (secid.startsWith("105.") || secid.startsWith("106.") || secid.startsWith("107.")) score += 20
            if (market in listOf("105", "106", "107")) score += 10
            return score
        }
    }
}
