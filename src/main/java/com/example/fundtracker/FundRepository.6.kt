package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.data.api.ApiClient
import com.example.fundtracker.model.FundPerformancePoint
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

class FundRepository(
    private val apiClient: ApiClient
) {

    /**
     * Maps an uppercased search query to a secid and the time it was stored, in milliseconds.
     */
    private val topStockSecidCache = mutableMapOf<String, Pair<String, Long>>()

    private val YEAR_RETURN_CACHE_DURATION: Long
    private val MIN_RELAXED_FUND_MATCH_SCORE: Int
    private val RELAXED_FUND_WEAK_WORDS: List<String>

    private fun String.relaxedFundShareClass(): String? {
        // Full-width parentheses are turned into ASCII ones so that bracketed text is removed,
        // then whitespace and punctuation are stripped. For example, "成长混合（LOF）C" becomes "成长混合c",
        // which gives "C".
        val compact = trim()
            .lowercase(Locale.CHINA)
            .replace("（", "(")
            .replace("）", ")")
            .replace(Regex("""\([^)]*\)"""), "")
            .replace(Regex("""[\s·•,，。:：/\\_-]+"""), "")

        // A purely Latin name returns null, so a trailing "a" or "c" in an English name is not
        // read as a share class.
        if (Regex("[a-z]+").matches(compact)) {
            return null
        }

        // Share class as a trailing letter, optionally after a currency or a fund-type word
        val trailingClass = Regex("""(?i)(?:人民币|美元|港币)?([abcdeiy])类?$""")
            .find(compact)
            ?.groupValues
            ?.get(1)

        if (trailingClass != null) {
            return trailingClass.uppercase(Locale.US)
        }

        return Regex("""(?i)(混合|股票|债券|指数|货币|联接|qdii|lof|etf|fof)([abcdeiy])$""")
            .find(compact)
            ?.groupValues
            ?.get(2)
            ?.uppercase(Locale.US)
    }

    private fun String.removeRelaxedFundWeakWords(): String {
        var result = this
        // Words are removed in list order. If one word contains another, removing the shorter one
        // first leaves the longer one unmatched.
        RELAXED_FUND_WEAK_WORDS.forEach { word ->
            result = result.replace(word.lowercase(Locale.CHINA), "")
        }
        return result
    }

    private fun resolveTopStockSecid(stock: FundTopStockHolding): String {
        // A code that normalizes on its own needs no network search.
        val directSecid = normalizeStockSecid(stock.code, "", "")

        if (directSecid.isNotBlank()) {
            return directSecid
        }

        val searchQuery = when {
            stock.code.isLikelyUsTicker() -> stock.code
            stock.name.isNotBlank() -> stock.name
            else -> return ""
        }
        val cacheKey = searchQuery.uppercase(Locale.US)
        val cached = topStockSecidCache[cacheKey]


        // Entries older than the duration are looked up again and overwritten when the lookup
        // succeeds.
        if (cached != null && System.currentTimeMillis() - cached.second < YEAR_RETURN_CACHE_DURATION) {
            return cached.first
        }

        val result = searchTopStockSecid(searchQuery, stock)

        // Blank results are not cached, so failed lookups are retried on every call.
        if (result.isNotBlank()) {
            topStockSecidCache[cacheKey] = result to System.currentTimeMillis()
        }

        return result
    }

    private fun List<FundPerformancePoint>.sampleForChart(maxPoints: Int): List<FundPerformancePoint> {
        if (size <= maxPoints) {
            return this
        }

        // Any maxPoints of 2 or less still returns two points, the first and the last.
        if (maxPoints <= 2) {
            return listOf(first(), last())
        }

        // Indices are spread evenly and always include the first and last point; for example, 10
        // points sampled to 4 gives a step of 9 / 3 = 3.0, so indices 0, 3, 6 and 9. distinctBy on
        // date can return fewer than maxPoints.
        val step = (size - 1).toDouble() / (maxPoints - 1).toDouble()
        return (0 until maxPoints).map { index ->
            this[(index * step).toInt().coerceIn(0, lastIndex)]
        }.distinctBy { it.date }
    }

    private suspend fun searchFundsOnline(keyword: String): List<FundSearchResult> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.getText(ApiCatalog.fundSearch(keyword)) {
                it.contains("\"Datas\"")
            } ?: return@withContext emptyList()

            val root = JSONObject(response.body)
            val datas = root.optJSONArray("Datas") ?: return@withContext emptyList()
            val results = mutableListOf<FundSearchResult>()

            for (index in 0 until datas.length()) {
                val item = datas.optJSONObject(index) ?: continue
                val code = item.optString("CODE", "")
                val name = item.optString("NAME", "")

                if (code.isEmpty()) {
                    continue
                }

                if (!item.matchesFundSearch(keyword)) {
                    continue
                }

                results.add(
                    FundSearchResult(
                        code,
                        name,
                        item.optString("FULLNAME", name),
                        item.optString("TYPE", ""),
                        "",
                        "online",
                        item.optFundSearchYearReturn()
                    )
                )
            }

            results
        } catch (error: Exception) {
            // Any network or JSON failure yields an empty list instead of an exception.
            error.printStackTrace()
            emptyList()
        }
    }

    suspend fun searchFundsRelaxed(keyword: String): List<FundSearchResult> {
        // Fund codes and Latin keywords go straight to the online search
        if (Regex("""\d{1,6}""").matches(keyword) || Regex("""[A-Za-z]{2,20}""").matches(keyword)) {
            return searchFundsOnline(keyword)
        }

        val queries = keyword.toRelaxedFundSearchQueries()
        val candidates = linkedMapOf<String, FundSearchResult>()

        queries.forEachIndexed { queryIndex, query ->
            val onlineResults = searchFundsOnline(query)
                .filter { result ->
                    hasCompatibleShareClass(keyword, result.shortName) ||
                        hasCompatibleShareClass(keyword, result.fullName)
                }
                .sortedWith(compareByDescending { result ->
                    fundNameMatchScore(keyword, result) - queryIndex
                })

            onlineResults.forEach { result ->
                val score = fundNameMatchScore(keyword, result)

                // Only results from the first query are kept regardless of score; results from
                // later queries must reach the minimum score.
                if (score < MIN_RELAXED_FUND_MATCH_SCORE && queryIndex != 0) {
                    return@forEach
                }

                // The first query that returns a code decides which result is kept for it.
                candidates.putIfAbsent(result.code, result)
            }
        }

        // Candidates are ranked by score alone, so the query a result came from no longer matters
        // here. At most 24 are returned.
        return candidates.values
            .sortedByDescending { fundNameMatchScore(keyword, it) }
            .take(24)
    }

    suspend fun searchStocks(keyword: String): List<WatchSearchResult> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.getText(ApiCatalog.stockSearch(keyword)) {
                it.contains("QuotationCodeTable") || it.contains("\"Data\"")
            } ?: return@withContext emptyList()

            // Unwraps a JSONP callback by taking the text between the first "(" and the next ")".
            // Without a "(", the whole body is used.
            val jsonText = response.body.substringAfter("(", response.body).substringBefore(")")
            val root = JSONObject(jsonText)
            val table = root.optJSONObject("QuotationCodeTable")
            val data = table?.optJSONArray("Data")
                ?: root.optJSONArray("Data")
                ?: return@withContext emptyList()

            val results = mutableListOf<WatchSearchResult>()

            for (index in 0 until data.length()) {
                val item = data.optJSONObject(index) ?: continue
                val code = item.optFirstString("Code", "CODE", "SecurityCode")
                val name = item.optFirstString("Name", "NAME", "SecurityName")
                val quoteId = item.optFirstString("QuoteID", "QuoteId", "SECID")
                val market = item.optFirstString("MktNum", "MarketType", "Market")

                if (!isStockSearchCandidate(item, code, name, quoteId, market)) {
                    continue
                }

                val secid = normalizeStockSecid(code, quoteId, market)

                if (code.isNotBlank() && name.isNotBlank() && secid.isNotBlank()) {
                    results.add(WatchSearchResult(WatchItemType.STOCK, code, name, secid, market))
                }
            }

            // Keeps the first entry for each secid and returns at most 20.
            results.distinctBy { it.secid }.take(20)
        } catch (error: Exception) {
            error.printStackTrace()
            emptyList()
        }
    }

    companion object {
        /**
         * The same body check used by searchStocks, shared with the top-stock lookup.
         */
        internal fun containsQuotationData(text: String): Boolean =
            text.contains("QuotationCodeTable") || text.contains("\"Data\"")
    }

    private fun searchTopStockSecid(query: String, stock: FundTopStockHolding): String {
        return try {
            val response = apiClient.getText(ApiCatalog.stockSearch(query)) {
                containsQuotationData(it)
            } ?: return ""

            val jsonText = response.body.substringAfter("(", response.body).substringBefore(")")
            val root = JSONObject(jsonText)
            val table = root.optJSONObject("QuotationCodeTable")
            val data = table?.optJSONArray("Data")
                ?: root.optJSONArray("Data")
                ?: return ""

            // Picks the highest-scoring candidate, but only if its score is positive; otherwise
            // the result is "".
            buildList {
                for (index in 0 until data.length()) {
                    val item = data.optJSONObject(index) ?: continue
                    val code = item.optFirstString("Code", "CODE", "SecurityCode")
                    val name = item.optFirstString("Name", "NAME", "SecurityName")
                    val quoteId = item.optFirstString("QuoteID", "QuoteId", "SECID")
                    val market = item.optFirstString("MktNum", "MarketType", "Market")
                    val secid = normalizeStockSecid(code, quoteId, market)
                    if (secid.isNotBlank()) {
                        add(TopStockSecidCandidate(code, name, secid, market, quoteId))
                    }
                }
            }
                .sortedByDescending { it.scoreFor(stock) }
                .firstOrNull { it.scoreFor(stock) > 0 }
                ?.secid
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
