/*
 * Fetches fund, stock, index and news data over HTTP through one ApiClient, then parses the JSON,
 * JSONP, script-assignment or HTML payloads with org.json and regular expressions into
 * display-ready model objects. Percentages and dates are normalised into fixed text forms such as
 * a signed two-decimal percent, and "-" or "--" stand for missing values. Several in-memory maps
 * pair each value with the millisecond time it was stored; reads treat an entry as fresh for
 * CACHE_DURATION or, for stock ids, a day, and clearCache empties them all. Fund-name search
 * normalises names, builds progressively looser queries and ranks online results with a weighted
 * score. Watch-list quotes combine NAV history, exchange quotes, daily klines and intraday trend
 * prices, and most fetch paths turn failures into null, empty lists or placeholder text instead of
 * exceptions.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.data.api.ApiClient
import com.example.fundtracker.model.AiScreenshotImportItem
import com.example.fundtracker.model.FundAssetDistribution
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEstimate
import com.example.fundtracker.model.FundPerformancePoint
import com.example.fundtracker.model.FundPerformanceSeries
import com.example.fundtracker.model.FundPerformanceRange
import com.example.fundtracker.model.FundPortfolioDetail
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.model.NewsItem
import com.example.fundtracker.model.PeriodReturnSet
import com.example.fundtracker.model.RankingItem
import com.example.fundtracker.model.WatchFundChangeSource
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one HTTP client and the caches as instance state, so every call on the same instance
 * shares them. The caches are plain mutable maps with no locking of their own.
 */
class FundRepository {

    /**
     * Shared by apiClient for every request: 30 s to connect or write, and up to 90 s to read a
     * response body.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Every fetch goes through this wrapper. The lambda passed to getText is a check on the
     * payload text, and callers treat a null result as "no usable response".
     */
    internal val apiClient = ApiClient(client)

    /**
     * Each cache value is a pair of the cached data and System.currentTimeMillis() at store time;
     * readers compare the age against a duration before using it.
     */
    internal val searchCache = mutableMapOf<String, Pair<List<FundSearchResult>, Long>>()
    /**
     * Keyed by estimateCacheKey, so the same fund is cached separately with estimation on and off.
     */
    private val estimateCache = mutableMapOf<String, Pair<FundEstimate, Long>>()
    internal val fundPerformanceCache = mutableMapOf<String, Pair<List<FundPerformanceSeries>, Long>>()
    internal val fundPortfolioCache = mutableMapOf<String, Pair<FundPortfolioDetail, Long>>()
    internal val watchSearchYearCache = mutableMapOf<String, Pair<String, Long>>()
    /**
     * Keyed by the upper-cased search query used in resolveTopStockSecid and kept for
     * YEAR_RETURN_CACHE_DURATION; blank lookups are never stored.
     */
    private val topStockSecidCache = mutableMapOf<String, Pair<String, Long>>()
    /**
     * Keyed by fund code; only non-empty histories are stored, so a failed fetch is retried on the
     * next call.
     */
    private val dailyHistoryCache = mutableMapOf<String, Pair<List<FundNavPoint>, Long>>()

    /**
     * 300,000 ms, which is five minutes. It is an Int, compared against Long differences of
     * millisecond timestamps.
     */
    internal val CACHE_DURATION = 300_000
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    internal val YEAR_RETURN_CACHE_DURATION = 24 * 60 * 60 * 1000L

    /**
     * bestFundNameMatch needs the top score to reach 72 and to lead the second score by at least
     * 24. For example, 110 against 90 differs by only 20, so no match is returned.
     */
    private val MIN_RELAXED_FUND_MATCH_SCORE = 72
    private val RELAXED_FUND_MATCH_SCORE_GAP = 24

    /**
     * Removed from both names before comparison by removeRelaxedFundWeakWords. Removal runs in
     * list order, and replace drops every occurrence, so repeated entries add nothing. Where one
     * entry contains another, the order decides what text is left.
     */
    private val RELAXED_FUND_WEAK_WORDS = listOf(
        "\u5e02\u503c\u52a0\u6743", "\u5f00\u653e\u5f0f",
        "\u5951\u7ea6\u578b\u5f00\u653e\u5f0f", "\u5951\u7ea6\u578b", "\u53d1\u8d77\u5f0f", "\u7cbe\u9009",
        "\u4f18\u9009", "\u4e3b\u9898", "\u7b56\u7565", "\u7075\u6d3b\u914d\u7f6e", "\u589e\u5f3a",
        "\u91cf\u5316", "\u4ef7\u503c", "\u6210\u957f", "\u884c\u4e1a", "\u914d\u7f6e", "\u7cbe\u9009",
        "\u4f18\u4eab", "\u4f18\u9009", "\u4eba\u6c11\u5e01", "\u7f8e\u5143", "\u6e2f\u5e01", "\u57fa\u91d1",
        "\u8bc1\u5238\u6295\u8d44\u57fa\u91d1", "\u8bc1\u5238", "\u6295\u8d44"
    )

    /**
     * Counted on both sides after weak words are gone. Each shared word adds 22 to the match
     * score, and when both names contain some of these words but share none, 45 is taken off.
     * Latin entries are lowercase because names are lowercased before the contains checks.
     */
    private val RELAXED_FUND_STRONG_WORDS = listOf(
        "qdii", "lof", "etf", "\u8054\u63a5", "fof", "\u8d27\u5e01",
        "\u503a\u5238", "\u6307\u6570", "\u80a1\u7968", "\u6df7\u5408", "\u9ec4\u91d1", "\u5546\u54c1"
    )

    /**
     * Any of these found in a cleaned name becomes a core token. In fundNameMatchScore each
     * keyword token found in the candidate adds 18, plus 35 when all of them are found.
     */
    private val RELAXED_FUND_TOKEN_WORDS = listOf(
        "\u6caa\u6df1300", "\u4e2d\u8bc1500", "\u4e2d\u8bc11000",
        "\u521b\u4e1a\u677f", "\u79d1\u521b", "\u7eb3\u65af\u8fbe\u514b", "\u6807\u666e", "\u6052\u751f",
        "\u6e2f\u80a1", "\u5168\u6307", "\u7535\u529b", "\u7535\u7f51", "\u65b0\u80fd\u6e90", "\u5149\u4f0f",
        "\u534a\u5bfc\u4f53", "\u82af\u7247", "\u79d1\u6280", "\u6d88\u8d39", "\u533b\u836f", "\u533b\u7597",
        "\u767d\u9152", "\u98df\u54c1", "\u519b\u5de5", "\u94f6\u884c", "\u8bc1\u5238", "\u4fdd\u9669",
        "\u7ea2\u5229", "\u6709\u8272", "\u7164\u70ad", "\u6c7d\u8f66", "\u4f20\u5a92", "\u901a\u4fe1",
        "\u519c\u4e1a", "\u8d44\u6e90", "\u5168\u7403", "\u6d77\u5916", "\u4e2d\u56fd", "\u7f8e\u56fd",
        "\u4e9a\u592a", "qdii", "lof", "etf", "\u8054\u63a5", "fof", "\u8d27\u5e01", "\u503a\u5238",
        "\u6307\u6570", "\u80a1\u7968", "\u6df7\u5408", "\u9ec4\u91d1", "\u5546\u54c1"
    )

    /**
     * Pairs of a full company prefix and its short form. normalizedRelaxedFundCompanyAlias uses
     * only the first pair whose left side starts the name, so list order matters where prefixes
     * overlap.
     */
    private val RELAXED_FUND_COMPANY_ALIASES = listOf(
        "\u666f\u987a\u957f\u57ce" to "\u666f\u987a",
        "\u534e\u6cf0\u67cf\u745e" to "\u534e\u6cf0",
        "\u56fd\u6d77\u5bcc\u5170\u514b\u6797" to "\u56fd\u5bcc",
        "\u6469\u6839\u58eb\u4e39\u5229" to "\u5927\u6469",
        "\u6469\u6839\u8d44\u4ea7" to "\u6469\u6839",
        "\u4e0a\u6295\u6469\u6839" to "\u6469\u6839",
        "\u4e2d\u4fe1\u4fdd\u8bda" to "\u4fe1\u8bda",
        "\u4e2d\u4fe1\u5efa\u6295" to "\u4e2d\u4fe1\u5efa\u6295",
        "\u6d66\u94f6\u5b89\u76db" to "\u6d66\u94f6",
        "\u519c\u94f6\u6c47\u7406" to "\u519c\u94f6",
        "\u4ea4\u94f6\u65bd\u7f57\u5fb7" to "\u4ea4\u94f6",
        "\u5efa\u4fe1\u57fa\u91d1" to "\u5efa\u4fe1",
        "\u5de5\u94f6\u745e\u4fe1" to "\u5de5\u94f6",
        "\u6c11\u751f\u52a0\u94f6" to "\u6c11\u751f",
        "\u9e4f\u534e\u57fa\u91d1" to "\u9e4f\u534e",
        "\u534e\u5b9d\u57fa\u91d1" to "\u534e\u5b9d",
        "\u534e\u5b89\u57fa\u91d1" to "\u534e\u5b89",
        "\u5e73\u5b89\u57fa\u91d1" to "\u5e73\u5b89",
        "\u4e2d\u6b27\u57fa\u91d1" to "\u4e2d\u6b27",
        "\u957f\u4fe1\u57fa\u91d1" to "\u957f\u4fe1",
        "\u5bcc\u56fd\u57fa\u91d1" to "\u5bcc\u56fd",
        "\u5357\u65b9\u57fa\u91d1" to "\u5357\u65b9",
        "\u62db\u5546\u57fa\u91d1" to "\u62db\u5546",
        "\u534e\u590f\u57fa\u91d1" to "\u534e\u590f",
        "\u535a\u65f6\u57fa\u91d1" to "\u535a\u65f6",
        "\u6613\u65b9\u8fbe\u57fa\u91d1" to "\u6613\u65b9\u8fbe",
        "\u6c47\u6dfb\u5bcc\u57fa\u91d1" to "\u6c47\u6dfb\u5bcc"
    )

    /**
     * Maps both "-" and blank to "--"; any other text is returned unchanged.
     */
    private fun String.asDashDash(): String {
        return if (this == "-" || this.isBlank()) "--" else this
    }

    /**
     * Fills latestChange for holdings that have none, using one batch quote request. Items keep
     * their input order, and holdings without a resolvable id or a returned quote come back
     * unchanged. resolveTopStockSecid may make a blocking search request per missing holding.
     */
    internal fun enrichTopStockLatestChanges(
        items: List<FundTopStockHolding>
    ): List<FundTopStockHolding> {
        // A holding needs a quote only when its change is blank, "--" or "-".
        val missingItems = items.filter { it.latestChange.isBlank() || it.latestChange == "--" || it.latestChange == "-" }
        if (missingItems.isEmpty()) return items

        // Maps each holding's code, or its name when the code is blank, to a quote id. When two
        // holdings share a key, toMap keeps the last pair.
        val codeToSecid = missingItems.mapNotNull { item ->
            val secid = resolveTopStockSecid(item)
            if (item.code.ifBlank { item.name }.isBlank() || secid.isBlank()) null else item.code.ifBlank { item.name } to secid
        }.toMap()

        if (codeToSecid.isEmpty()) return items

        // The returned map is keyed "market.code" as built from the response, so only ids in that
        // same form find a value.
        val latestMap = fetchBatchStockLatestChanges(codeToSecid.values.toList())
        return items.map { item ->
            val key = item.code.ifBlank { item.name }
            val secid = codeToSecid[key]
            val latestChange = secid?.let { latestMap[it] }.orEmpty()
            if (latestChange.isBlank()) item else item.copy(latestChange = latestChange)
        }
    }

    /**
     * For example, code 000001 gives "000001:estimate" or "000001:nav", so switching the mode
     * never serves the other mode's entry.
     */
    private fun estimateCacheKey(fundCode: String, enableFundEstimation: Boolean): String {
        return "$fundCode:${if (enableFundEstimation) "estimate" else "nav"}"
    }

    /**
     * Returns null when the entry is missing or at least CACHE_DURATION old. Stale entries stay in
     * the map until they are overwritten or cleared.
     */
    private fun cachedEstimate(cacheKey: String): FundEstimate? {
        val cached = estimateCache[cacheKey] ?: return null
        return cached.first.takeIf { System.currentTimeMillis() - cached.second < CACHE_DURATION }
    }

    /**
     * The realtime estimate merged with the latest official NAV; with estimation off, the latest
     * NAV alone. Results are cached per fund and mode for CACHE_DURATION; forceRefresh skips the
     * cached entry.
     */
    suspend fun fetchEstimate(
        code: String,
        enableFundEstimation: Boolean,
        forceRefresh: Boolean = false
    ): FundEstimate? {
        // forceRefresh only skips the read. The fresh result still overwrites the entry.
        val cacheKey = estimateCacheKey(code, enableFundEstimation)
        if (!forceRefresh) cachedEstimate(cacheKey)?.let { return it }
        // The realtime request is made only in estimation mode, but the latest NAV is always
        // requested. The two run one after the other, not in parallel.
        val realtime = if (enableFundEstimation) fetchRealtimeEstimate(code) else null
        // When both sources fail nothing is cached, so the next call tries the network again.
        val merged = mergeEstimate(realtime, fetchLatestNetValue(code)) ?: return null
        estimateCache[cacheKey] = merged to System.currentTimeMillis()
        return merged
    }

    /**
     * The exchange quote of an ETF or LOF as an estimate: its change and quote date, or null when
     * the code has no listed quote.
     */
    suspend fun fetchListedFundQuote(code: String): FundEstimate? {
        // Only code, name, change and quote date are carried over. The quote's price is dropped,
        // and the other estimate fields keep their defaults.
        val quote = fetchListedFundMarketQuote(code) ?: return null
        return FundEstimate(code = quote.code, name = quote.name, change = quote.change, time = quote.date)
    }

    /**
     * Daily NAV points, oldest first, kept for CACHE_DURATION.
     */
    suspend fun getCachedDailyHistory(code: String): List<FundNavPoint> {
        // A fresh cached list is returned as is, without a new request.
        dailyHistoryCache[code]?.let { cached ->
            if (System.currentTimeMillis() - cached.second < CACHE_DURATION) return cached.first
        }
        // An empty result is returned but not cached.
        return fetchFundNavPoints(code).also { points ->
            if (points.isNotEmpty()) dailyHistoryCache[code] = points to System.currentTimeMillis()
        }
    }

    /**
     * Every news column at once; the same title from two columns is kept once, newest first.
     */
    suspend fun fetchNews(): List<NewsItem> = withContext(Dispatchers.IO) {
        // Starts one async request per news feed on the IO dispatcher and waits for all of them. A
        // feed with no usable response or no parsable items adds nothing. distinctBy runs before
        // sorting, so of two items with equal titles the one from the earlier feed in feed order
        // is kept.
        ApiCatalog.newsFeeds().map { endpoint ->
            async {
                apiClient.getText(listOf(endpoint))?.let { parseNewsJson(it.body, endpoint.name, endpoint.url) }.orEmpty()
            }
        }.awaitAll()
            .flatten()
            .distinctBy { it.title.normalizeNewsKey() }
            .sortedWith(NewsTimestampComparator())
    }

    /**
     * The result whose names match the name best, when it scores at least
     * MIN_RELAXED_FUND_MATCH_SCORE and leads the runner-up by RELAXED_FUND_MATCH_SCORE_GAP; null
     * when no result is that clear.
     */
    fun bestFundNameMatch(name: String, results: List<FundSearchResult>): FundSearchResult? {
        // Keeps the first result per code, scores each one against the name, and orders the pairs
        // with BestFundNameMatchComparator.
        val scores = results.distinctBy { it.code }
            .map { it.code to fundNameMatchScore(name, it) }
            .sortedWith(BestFundNameMatchComparator())
        val best = scores.firstOrNull() ?: return null
        // With a single result the runner-up counts as 0. A lone result scoring 80 therefore
        // passes both the minimum of 72 and the gap of 24.
        val runnerUp = scores.getOrNull(1)?.second ?: 0
        if (best.second < MIN_RELAXED_FUND_MATCH_SCORE || best.second - runnerUp < RELAXED_FUND_MATCH_SCORE_GAP) return null
        // Returns the first result carrying the winning code, which is the same one distinctBy
        // kept.
        return results.first { it.code == best.first }
    }

    /**
     * Empties every cache map. Later reads then go to the network again.
     */
    fun clearCache() {
        searchCache.clear()
        estimateCache.clear()
        fundPerformanceCache.clear()
        fundPortfolioCache.clear()
        watchSearchYearCache.clear()
        topStockSecidCache.clear()
        dailyHistoryCache.clear()
    }

    /**
     * Splits HTML into rows of cleaned cell texts, with th and td treated alike. Blank cells are
     * dropped, so column positions can shift, and rows with no non-blank cell are left out. The
     * lazy patterns stop at the first closing tag, so nested tables are not kept apart.
     */
    private fun String.extractHtmlRows(): List<List<String>> {
        val rowRegex = Regex("<tr[^>]*>(.*?)</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val cellRegex = Regex("<t[dh][^>]*>(.*?)</t[dh]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        return rowRegex.findAll(this).mapNotNull { rowMatch ->
            cellRegex.findAll(rowMatch.groupValues[1])
                .map { it.groupValues[1].cleanHtmlText() }
                .filter { it.isNotBlank() }
                .toList()
                .takeIf { it.isNotEmpty() }
        }.toList()
    }

    /**
     * Returns the first date in the text, in dashed form with a zero-padded month and day (a
     * single-digit month or day gains a leading zero), or an empty string when no date appears.
     */
    internal fun extractLatestDate(body: String): String {
        val regex = Regex("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}")
        return regex.findAll(body)
            .map { it.value.replace("/", "-") }
            .map { it.normalizeDateText() }
            .filter { it.isNotBlank() }
            .firstOrNull()
            .orEmpty()
    }

    /**
     * Looks for the label, then up to 12 characters that are neither a sign nor a digit, then a
     * number ending in %. The label is pasted into the pattern unescaped, so it must not contain
     * regex special characters. The result is "--" when nothing matches.
     */
    private fun String.extractLabelPercent(label: String): String {
        val cleaned = this.cleanHtmlText()
        val pattern = Regex(label + "[^+\\-\\d]{0,12}([+\\-]?\\d+(?:\\.\\d+)?%)")
        val match = pattern.find(cleaned)
        return match?.groupValues?.getOrNull(1)?.toPercentTextOrNull() ?: "--"
    }

    /**
     * Replaces tags with spaces, decodes a fixed set of entities, collapses whitespace runs to one
     * space and trims.
     */
    private fun String.cleanHtmlText(): String {
        return this.replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Depth-first walk over any JSON value. Every object that converts to a point is added, and
     * its children are still walked, so nested points are collected too. parseFundNavPoints later
     * removes duplicate dates.
     */
    private fun collectFundNavPoints(node: Any?, result: MutableList<FundNavPoint>) {
        when (node) {
            is JSONObject -> {
                val direct = node.toFundNavPointOrNull()
                if (direct != null) result += direct

                val keys = node.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    collectFundNavPoints(node.opt(key), result)
                }
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    collectFundNavPoints(node.opt(index), result)
                }
            }
        }
    }

    /**
     * Walks the whole JSON tree like collectFundNavPoints. Any object with a title that passes
     * looksLikeNewsTitle and a non-blank link becomes one item, and its children are searched as
     * well.
     */
    private fun collectNewsObjects(
        node: Any?,
        sourceName: String,
        sourceUrl: String,
        result: MutableList<NewsItem>
    ) {
        when (node) {
            is JSONObject -> {
                val title = node.optFirstString("title", "Title", "newsTitle", "NewsTitle").cleanHtmlText()
                val link = node.optFirstString("url", "Url", "uniqueUrl", "UniqueUrl", "arturl", "ArtUrl")

                // Objects failing either check add nothing, but their children are still visited
                // below.
                if (title.looksLikeNewsTitle() && link.isNotBlank()) {
                    val (time, rawTime) = node.optNewsPublicationTime()
                    val source = node.optFirstString("mediaName", "MediaName", "source", "Source")
                        .ifBlank { sourceName }

                    // The id joins the feed name with hashes of the link without its query string
                    // and of the title, so the same article reached through links with different
                    // query strings gets the same id. timeText prefers text built from the parsed
                    // timestamp and falls back to the raw time text.
                    result += NewsItem(
                        id = "$sourceName:${link.substringBefore("?").hashCode()}:${title.hashCode()}",
                        title = title,
                        summary = node.optFirstString("summary", "Summary", "digest", "Digest").cleanHtmlText(),
                        source = source,
                        category = sourceName,
                        timeText = rawTime.toNewsTimeText().ifBlank { time },
                        timestamp = rawTime,
                        url = link.toAbsoluteNewsUrl(sourceUrl),
                        important = title.isImportantNews(sourceName)
                    )
                }

                val keys = node.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    collectNewsObjects(node.opt(key), sourceName, sourceUrl, result)
                }
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    collectNewsObjects(node.opt(index), sourceName, sourceUrl, result)
                }
            }
        }
    }

    /**
     * Same depth-first walk as collectFundNavPoints, collecting every object that
     * toTopStockHolding accepts.
     */
    private fun collectTopStockHoldings(
        node: Any?,
        result: MutableList<FundTopStockHolding>
    ) {
        when (node) {
            is JSONObject -> {
                val holding = node.toTopStockHolding()
                if (holding != null) result += holding

                val keys = node.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    collectTopStockHoldings(node.opt(key), result)
                }
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    collectTopStockHoldings(node.opt(index), result)
                }
            }
        }
    }

    /**
     * One holding of the positions payload, or null when the object names no stock code and
     * name, so the walk keeps looking deeper.
     */
    private fun JSONObject.toTopStockHolding(): FundTopStockHolding? {
        val code = optFirstString("GPDM", "code", "CODE", "stockCode")
        val name = optFirstString("GPJC", "name", "NAME", "stockName")
        if (code.isBlank() || name.isBlank()) return null
        // optPercentField returns "-" for a missing value, and asDashDash turns that into "--" in
        // the holding.
        return FundTopStockHolding(
            code = code,
            name = name,
            holdingRatio = optPercentField("JZBL", "ratio", "holdingRatio").asDashDash(),
            quarterChange = optPercentField("PCTNVCHG", "quarterChange").asDashDash()
        )
    }

    // Tries the raw text, then the part after "=" (a script assignment), then the part inside "(...)" (JSONP).
    internal fun String.extractJsonObject(): JSONObject? {
        // Example: "var x = {...};" fails as raw text, while the part after "=" without the
        // trailing ";" parses. "cb({...})" parses through the third candidate.
        val trimmed = this.trim()
        val body = trimmed.substringAfter("=", trimmed)
        val candidates = listOf(
            trimmed,
            body.substringBeforeLast(";").trim(),
            trimmed.substringAfter("(", trimmed).substringBeforeLast(")").trim()
        )

        return candidates.firstNotNullOfOrNull { candidate ->
            try {
                // Only candidates starting with "{" are tried, so a top-level array is never
                // returned. Parse errors are swallowed and the next candidate is tried.
                if (candidate.startsWith("{")) JSONObject(candidate) else null
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * minute counts minutes since midnight, and each range is half-open, so am1 itself is already
     * the break. Only Saturday and Sunday are treated as non-trading days. They return the same
     * text as any minute outside the listed ranges.
     */
    private fun daytimeMarketStatus(
        dayOfWeek: Int, minute: Int, am0: Int, am1: Int, pm0: Int, pm1: Int
    ): String {
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) return "\u4f11\u5e02"
        return when {
            minute in am0 until am1 -> "\u5f00\u76d8"
            minute in pm0 until pm1 -> "\u5f00\u76d8"
            minute in am1 until pm0 -> "\u5348\u4f11"
            else -> "\u4f11\u5e02"
        }
    }

    /**
     * The session of the index's market at its local time: cn 9:30-11:30 and 13:00-15:00, hk
     * 9:30-12:00 and 13:00-16:00, us 9:30-16:00 New York time; blank for other markets.
     */
    internal fun tradingStatus(secid: String): String {
        // The numbers are minutes since midnight, e.g. 570 = 9 × 60 + 30. For us the last three
        // are all 960, so the afternoon and break ranges are empty and only 570 until 960 counts
        // as open.
        val (zone, session) = when (marketType(secid)) {
            "cn" -> "Asia/Shanghai" to listOf(570, 690, 780, 900)
            "hk" -> "Asia/Hong_Kong" to listOf(570, 720, 780, 960)
            "us" -> "America/New_York" to listOf(570, 960, 960, 960)
            else -> return ""
        }
        // Uses the market's own time zone, so the device zone does not change the result. For
        // example, 11:45 Shanghai time gives minute 705, which falls in 690 until 780, the
        // midday-break case for cn.
        val now = Calendar.getInstance(TimeZone.getTimeZone(zone))
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return daytimeMarketStatus(now.get(Calendar.DAY_OF_WEEK), minute, session[0], session[1], session[2], session[3])
    }


    private fun String.containsDiffField(): Boolean = contains("\"diff\"")

    /**
     * Blocking request, with no dispatcher switch, for the change percent of several quote ids at
     * once. Duplicate ids are removed before joining them with commas. Any exception, a missing
     * body or a missing data.diff array gives an empty map.
     */
    private fun fetchBatchStockLatestChanges(secids: List<String>): Map<String, String> {
        if (secids.isEmpty()) return emptyMap()
        return runCatching {
            val url = ApiCatalog.marketIndices(secids.distinct().joinToString(","))
            val body = apiClient.getText(url) { payload -> payload.containsDiffField() }?.body ?: return@runCatching emptyMap()
            val diff = JSONObject(body).optJSONObject("data")?.optJSONArray("diff") ?: return@runCatching emptyMap()
            buildMap {
                for (index in 0 until diff.length()) {
                    val item = diff.optJSONObject(index) ?: continue
                    val code = item.optFirstString("f12", "code")
                    val market = item.optFirstString("f13", "market")
                    val change = formatMarketQuotePercent(item.optFirstString("f3", "changePercent"))
                    // Keys are built as "f13.f12", market then code. Rows lacking either part, or
                    // with no usable change, are skipped.
                    if (code.isNotBlank() && market.isNotBlank() && change.isNotBlank() && change != "--") {
                        put("$market.$code", change)
                    }
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * A non-empty result from fetchPagedFundNavPoints is returned as is. Otherwise the history
     * endpoints are tried one at a time, in order.
     */
    internal suspend fun fetchFundNavPoints(code: String): List<FundNavPoint> = withContext(Dispatchers.IO) {
        val paged = fetchPagedFundNavPoints(code)
        if (paged.isNotEmpty()) return@withContext paged

        // An endpoint with no accepted payload is skipped, and the first one that parses to at
        // least one point ends the search. The result is an empty list when none do.
        ApiCatalog.watchFundHistory(code).forEach { endpoint ->
            val raw = apiClient.getText(listOf(endpoint)) { payload ->
                payload.contains("\"LSJZList\"") ||
                    payload.contains("\"Datas\"") ||
                    payload.contains("\"NAV", ignoreCase = true)
            }?.body ?: return@forEach
            val points = parseFundNavPoints(raw)
            if (points.isNotEmpty()) return@withContext points
        }
        emptyList()
    }

    /**
     * "-" for a blank code or any exception. Otherwise the one-year return on cumulative NAV over
     * the fetched history.
     */
    internal suspend fun fetchFundYearReturn(code: String): String {
        if (code.isBlank()) return "-"
        return runCatching {
            fetchFundNavPoints(code).fundPeriodReturn(years = 1)
        }.getOrDefault("-")
    }

    /**
     * Treats the first LSJZList entry as the latest NAV. Null when the request, the parse or that
     * entry fails, or when DWJZ is blank; exceptions are printed first.
     */
    private suspend fun fetchLatestNetValue(code: String): FundEstimate? = withContext(Dispatchers.IO) {
        runCatching {
            val raw = apiClient.getText(ApiCatalog.latestNetValue(code)) { payload ->
                payload.contains("\"LSJZList\"")
            }?.body ?: return@runCatching null
            val json = JSONObject(raw)
            val latest = json.optJSONObject("Data")
                ?.optJSONArray("LSJZList")
                ?.optJSONObject(0)
                ?: return@runCatching null
            val netValue = latest.optString("DWJZ", "")
            val navDate = latest.optString("FSRQ", "")
            if (netValue.isBlank()) return@runCatching null
            // change and prevChange both come from the same JZZZL field, and time repeats the NAV
            // date.
            FundEstimate(
                code = code,
                name = latest.optFirstString("SHORTNAME", "NAME", "name", "fundname", "FundName", "FNAME", "GXNAME"),
                lastNav = netValue,
                navDate = navDate,
                change = formatFundPercent(latest.optString("JZZZL", "")),
                time = navDate,
                prevChange = formatFundPercent(latest.optString("JZZZL", ""))
            )
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Only codes that listedFundSecidCandidates maps to a quote id are requested. The first diff
     * entry with a positive price and a usable change wins, and later entries are ignored.
     */
    private suspend fun fetchListedFundMarketQuote(code: String): ListedFundMarketQuote? = withContext(Dispatchers.IO) {
        val secids = listedFundSecidCandidates(code)
        if (secids.isEmpty()) return@withContext null
        runCatching {
            val body = apiClient.getText(
                ApiCatalog.watchFundMarketQuote(secids.joinToString(","))
            ) { payload ->
                payload.contains("\"diff\"") ||
                    payload.contains("\"f2\"") ||
                    payload.contains("\"data\"")
            }?.body ?: return@withContext null
            val diff = JSONObject(body).optJSONObject("data")?.optJSONArray("diff") ?: return@withContext null
            for (index in 0 until diff.length()) {
                val item = diff.optJSONObject(index) ?: continue
                val price = item.optDoubleValue("f2", "price") ?: continue
                if (price <= 0.0) continue
                val changePercent = formatMarketQuotePercent(item.optFirstString("f3", "changePercent"))
                if (changePercent.isBlank() || changePercent == "--") continue
                val itemCode = item.optFirstString("f12", "code").ifBlank { code }
                val name = item.optFirstString("f14", "name")
                // formatQuoteDate falls back to today's date, so an entry without a timestamp
                // still shows a date.
                val displayTime = formatQuoteDate(item.optFirstString("f124", "timestamp"))
                return@withContext ListedFundMarketQuote(
                    code = itemCode,
                    name = name,
                    price = price,
                    change = changePercent,
                    date = displayTime
                )
            }
            null
        }.getOrNull()
    }

    /**
     * Accepts a body only when it has braces and mentions one of the estimate keys, ignoring case.
     * Failures are printed and give null.
     */
    private suspend fun fetchRealtimeEstimate(code: String): FundEstimate? = withContext(Dispatchers.IO) {
        runCatching {
            apiClient.getText(ApiCatalog.realtimeEstimate(code)) { raw ->
                raw.contains('{') &&
                    raw.contains('}') &&
                    (
                        raw.contains("GSZ", ignoreCase = true) ||
                            raw.contains("DWJZ", ignoreCase = true) ||
                            raw.contains("fundcode", ignoreCase = true)
                        )
            }?.body?.let { parseRealtimeEstimateBody(it, code) }
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Returns the intraday prices for today only, as floats in response order. An empty list
     * results on any failure or when no row belongs to today.
     */
    internal suspend fun fetchStockTrend(secid: String): List<Float> = withContext(Dispatchers.IO) {
        runCatching {
            val body = apiClient.getText(ApiCatalog.stockTrend(secid)) { payload ->
                payload.contains("\"trends\"")
            }?.body ?: return@withContext emptyList()
            val json = JSONObject(body)
            val trends = json.optJSONObject("data")?.optJSONArray("trends") ?: return@withContext emptyList()
            // Today is computed in the device's default time zone. Rows are matched by that date
            // prefix, and field 1 of each comma-separated row is the price.
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val prices = mutableListOf<Float>()
            for (index in 0 until trends.length()) {
                val parts = trends.optString(index).split(",")
                if (parts.size >= 2 && parts[0].startsWith(todayStr)) {
                    parts[1].toFloatOrNull()?.let { prices.add(it) }
                }
            }
            prices
        }.getOrDefault(emptyList())
    }


    /**
     * "-" for a blank id or any exception. Otherwise the one-year close-price return over
     * fetchStockKline's points.
     */
    suspend fun fetchStockYearReturn(secid: String): String {
        if (secid.isBlank()) return "-"
        return try {
            fetchStockKline(secid).periodReturn(years = 1)
        } catch (e: Exception) {
            "-"
        }
    }

    /**
     * Strips "%" and "+", then reformats with a sign and two decimals: "1.234" gives "+1.23%" and
     * "-0.5%" gives "-0.50%". Text that is not a number, such as "--", is returned unchanged.
     */
    internal fun formatFundPercent(raw: String): String = raw.trim().removeSuffix("%").replace("+", "").toDoubleOrNull()?.let(::formatPercent) ?: raw

    private fun formatMarketQuotePercent(raw: String) = formatPlainPercent(raw)

    private fun formatMarketRankingPercent(raw: String) = formatPlainPercent(raw)

    /**
     * Zero counts as non-negative: 0.0 gives "+0.00%". Locale.CHINA keeps a dot as the decimal
     * separator.
     */
    private fun formatPercent(value: Double): String = (if (value >= 0) "+" else "") + String.format(Locale.CHINA, "%.2f%%", value)

    /**
     * Returns "-" when either value is zero or negative. For example, current 1.1 against base 1.0
     * gives 10.0, shown as "+10.00%".
     */
    fun formatPercentReturn(current: Double, base: Double): String {
        if (current <= 0 || base <= 0) return "-"
        return formatPercent((current - base) / base * 100.0)
    }

    fun formatPlainNumber(value: Double): String = String.format(Locale.CHINA, "%.2f", value)

    fun formatPlainPercent(raw: String): String = raw.trim().removeSuffix("%").replace("+", "").toDoubleOrNull()?.let(::formatPercent) ?: raw

    /**
     * Reads raw as Unix seconds. Blank, non-numeric or non-positive input, or a formatting
     * failure, gives today's date in the device zone, so a missing timestamp shows as today.
     */
    internal fun formatQuoteDate(raw: String): String {
        val ts = raw.trim().toLongOrNull() ?: return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        if (ts <= 0) return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts * 1000)) }.getOrElse {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        }
    }

    /**
     * Same seconds input, but invalid input gives an empty string. A quote from the current device
     * day gives the fixed today label; any other day gives "MM-dd".
     */
    fun formatQuoteTimestamp(raw: String): String {
        val ts = raw.trim().toLongOrNull() ?: return ""
        if (ts <= 0) return ""
        return runCatching {
            val date = Date(ts * 1000)
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val quoteDay = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
            if (quoteDay == today) "今天" else SimpleDateFormat("MM-dd", Locale.CHINA).format(date)
        }.getOrElse { "" }
    }

    /**
     * Uses the first ten characters with slashes turned into dashes. Today's date becomes the
     * today label, a ten-character date becomes "MM-dd" (characters 5 to 9), an eight-digit
     * compact date is parsed and treated the same way, and anything else is returned as cleaned.
     */
    fun String.formatShortDate(): String {
        val todayCn = "今天"
        val day = (if (length >= 10) substring(0, 10) else this).replace("/", "-")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return when {
            day == today -> todayCn
            day.length >= 10 -> day.substring(5, 10)
            day.length == 8 && day.all { it.isDigit() } -> {
                val date = SimpleDateFormat("yyyyMMdd", Locale.CHINA).parse(day)
                if (date != null && SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date) == today) {
                    todayCn
                } else {
                    date?.let { SimpleDateFormat("MM-dd", Locale.CHINA).format(it) } ?: day
                }
            }
            else -> day
        }
    }

    // Scores how closely a search result's names match the keyword; 0 means no usable match.
    private fun fundNameMatchScore(keyword: String, result: FundSearchResult): Int {
        // The keyword goes through the same pipeline as each candidate: normalise, then strip the
        // share class, then drop weak words, then apply the company alias, then extract tokens.
        val trustedTarget = keyword.normalizedFundNameForRelaxedMatch()
        val trustedTargetCore = trustedTarget.stripRelaxedFundShareClassSuffix()
        val trustedTargetWithoutWeakWords = trustedTargetCore.removeRelaxedFundWeakWords()
        val trustedTargetAlias = trustedTargetWithoutWeakWords.normalizedRelaxedFundCompanyAlias()
        val trustedTargetTokens = trustedTargetWithoutWeakWords.toRelaxedFundCoreTokens()
        // Keywords with fewer than two core tokens and fewer than four characters left always
        // score 0, so they can never pass MIN_RELAXED_FUND_MATCH_SCORE.
        if (trustedTargetTokens.size < 2 && trustedTargetWithoutWeakWords.length < 4) return 0
        // Scores the short and full names separately and keeps the higher. A name whose share
        // class conflicts with the keyword's is dropped, and when none is left the score is 0.
        return listOf(result.shortName, result.fullName)
            .filter { it.isNotBlank() }
            .map { it.normalizedFundNameForRelaxedMatch() }
            .filter { hasCompatibleShareClass(trustedTarget, it) }
            .maxOfOrNull { candidate ->
                val candidateCore = candidate.stripRelaxedFundShareClassSuffix()
                val candidateWithoutWeakWords = candidateCore.removeRelaxedFundWeakWords()
                val candidateAlias = candidateWithoutWeakWords.normalizedRelaxedFundCompanyAlias()
                val candidateTokens = candidateWithoutWeakWords.toRelaxedFundCoreTokens()
                // The bonuses add up. A candidate equal to the keyword collects 120 + 105 + 95 +
                // 72 + 70 + 38 = 500 before token and strong-word points.
                var score = 0
                if (candidate == trustedTarget) score += 120
                if (candidateCore == trustedTargetCore) score += 105
                if (candidateWithoutWeakWords == trustedTargetWithoutWeakWords) score += 95
                if (candidateAlias == trustedTargetAlias) score += 72
                if (candidateWithoutWeakWords.contains(trustedTargetWithoutWeakWords) || trustedTargetWithoutWeakWords.contains(candidateWithoutWeakWords)) score += 70
                if (candidateAlias.contains(trustedTargetAlias) || trustedTargetAlias.contains(candidateAlias)) score += 38
                // Counts keyword tokens found either among the candidate's tokens or anywhere in
                // its cleaned text.
                val matchedCoreTokens = if (trustedTargetTokens.isEmpty()) {
                    0
                } else {
                    trustedTargetTokens.count { token -> token in candidateTokens || token in candidateWithoutWeakWords }
                }
                if (trustedTargetTokens.isNotEmpty()) {
                    score += matchedCoreTokens * 18
                    if (matchedCoreTokens == trustedTargetTokens.size) score += 35
                }
                score += sharedStrongFundWords(trustedTargetWithoutWeakWords, candidateWithoutWeakWords).size * 22
                // A clash of strong words costs 45, which can push the total below zero.
                // coerceAtLeast then reports 0.
                if (!hasCompatibleStrongFundWords(trustedTargetWithoutWeakWords, candidateWithoutWeakWords)) score -= 45
                score
            }?.coerceAtLeast(0) ?: 0
    }

    /**
     * Return on cumulative NAV from the point on or before the cutoff to the last point. It
     * expects the list oldest first, as parseFundNavPoints returns it. The result is "-" with
     * fewer than two points, an unreadable date, or a history that starts after the cutoff.
     */
    private fun List<FundNavPoint>.fundPeriodReturn(days: Int = 0, months: Int = 0, years: Int = 0): String {
        if (size < 2) return "-"
        val latest = last()
        // The cutoff is the latest point's date moved back by each non-zero argument; years = 1
        // moves it back one calendar year.
        val cutoff = Calendar.getInstance(Locale.CHINA).apply {
            time = latest.date.parseKlineDate() ?: return "-"
            if (days > 0) add(Calendar.DAY_OF_YEAR, -days)
            if (months > 0) add(Calendar.MONTH, -months)
            if (years > 0) add(Calendar.YEAR, -years)
        }.time
        val earliestAvailable = first()
        val earliestDate = earliestAvailable.date.parseKlineDate() ?: return "-"
        if (earliestDate.after(cutoff)) return "-"

        var old: FundNavPoint? = null
        // Scans from the newest point backwards, so the base is the latest point dated on or
        // before the cutoff. Points with unreadable dates are skipped.
        for (point in reversed()) {
            val date = point.date.parseKlineDate() ?: continue
            if (!date.after(cutoff)) {
                old = point
                break
            }
        }
        old ?: return "-"

        return formatPercentReturn(latest.cumulative, old.cumulative)
    }

    /**
     * Replaces a numeral match with its digits plus the captured suffix. When
     * toRelaxedChineseNumber gives null, the match is left as it was.
     */
    private fun relaxedChineseNumberReplacement(match: MatchResult): CharSequence {
        val number = match.groupValues[1].toRelaxedChineseNumber()
        return if (number != null) "$number${match.groupValues[2]}" else match.value
    }

    /**
     * True when at least one of the four shares holds something other than blank, "-" or "--".
     */
    private fun FundAssetDistribution.hasAnyValue(): Boolean = listOf(
        stock,
        cash,
        fund,
        other
    ).any { it.isNotBlank() && it != "--" && it != "-" }

    /**
     * Names are compatible unless both carry a share class and the classes differ. For example, A
     * against C is rejected, while A against no class passes.
     */
    private fun hasCompatibleShareClass(left: String, right: String): Boolean {
        val leftClass = left.relaxedFundShareClass()
        val rightClass = right.relaxedFundShareClass()
        return leftClass == null || rightClass == null || leftClass == rightClass
    }

    /**
     * Fails only when both names contain strong words and none of them is shared. A name with no
     * strong word is compatible with any other.
     */
    private fun hasCompatibleStrongFundWords(left: String, right: String): Boolean {
        val leftWords = RELAXED_FUND_STRONG_WORDS.filter { left.contains(it) }.toSet()
        val rightWords = RELAXED_FUND_STRONG_WORDS.filter { right.contains(it) }.toSet()
        return leftWords.isEmpty() || rightWords.isEmpty() || leftWords.intersect(rightWords).isNotEmpty()
    }

    /**
     * The first keyword list is checked first, so text containing one of its words passes even if
     * it also contains a blocked word. Non-blank text matching neither list also returns true;
     * only blank text or text with a blocked word returns false.
     */
    fun String.isCoarseSectorName(): Boolean {
        val text = trim()
        if (text.isBlank()) return false
        val coarseKeywords = listOf(
            "半导体", "芯片", "新能源", "电池", "锂电", "光伏", "风电", "储能", "电力", "电网",
            "医药", "医疗", "生物", "白酒", "食品", "军工", "航空", "航天", "证券", "银行",
            "保险", "煤炭", "有色", "稀土", "黄金", "石油", "化工", "汽车", "机器人", "人工智能",
            "算力", "云计算", "软件", "通信", "消费电子", "家电", "房地产", "建筑", "传媒",
            "游戏", "旅游", "航运", "机场", "物流", "农业", "种植", "养殖", "环保", "水泥", "钢铁"
        )
        if (coarseKeywords.any { text.contains(it, ignoreCase = true) }) return true
        val blockedKeywords = listOf(
            "昨日", "首板", "连板", "涨停", "触板", "高换手", "高振幅", "多板", "ST", "低价股",
            "百元股", "破净", "破发", "预增", "预减", "扭亏", "年报", "季报", "一季报", "三季报",
            "转债", "融资融券", "沪股通", "深股通", "股权", "举牌", "QFII", "社保", "证金",
            "基金重仓", "机构重仓", "富时罗素", "MSCI", "GDR", "AB股", "AH股", "次新股", "Ⅱ", "Ⅲ"
        )
        if (blockedKeywords.any { text.contains(it, ignoreCase = true) }) return false
        return true
    }

    /**
     * The feed name is put in front of the title, so a feed name that contains a keyword marks
     * every item from that feed as important. Both lists are matched ignoring case.
     */
    private fun String.isImportantNews(sourceName: String): Boolean {
        val title = "$sourceName $this"
        val importantKeywords = listOf(
            "重磅", "突发", "要闻", "政策", "监管", "证监会", "央行", "美联储", "降息", "加息",
            "ETF", "QDII", "清盘", "限购", "暂停申购", "恢复申购", "黄金", "汇率", "A股",
            "港股", "美股"
        )
        val marketWatchKeywords = listOf(
            "盘中", "盘后", "收评", "复盘", "盘点", "午评", "尾盘", "市场回顾",
            "市场点评", "A股收评", "基金盘点"
        )
        return importantKeywords.any { title.contains(it, ignoreCase = true) } ||
            marketWatchKeywords.any { title.contains(it, ignoreCase = true) }
    }

    /**
     * Accepts trimmed text of 2 to 12 characters that has at least one CJK ideograph and does not
     * contain the excluded fund word.
     */
    private fun String.isLikelyStockName(): Boolean {
        val text = trim()
        return text.length in 2..12 && text.any { it.isCjk() } && !text.contains("基金")
    }

    /**
     * Covers the CJK Unified Ideographs block U+4E00 to U+9FFF. Full-width punctuation and letters
     * are not included.
     */
    private fun Char.isCjk(): Boolean = code in 0x4e00..0x9fff

    /**
     * True only when the first point is dated after "now minus four years plus 14 days". Watch
     * stock quotes compute sinceStart only then, so an older first point gives "-".
     */
    private fun List<StockKlinePoint>.isLikelyFullStockHistory(): Boolean {
        val earliest = firstOrNull()?.date?.parseKlineDate() ?: return false
        val cutoff = Calendar.getInstance(Locale.CHINA).apply { add(Calendar.YEAR, -4) }.apply { add(Calendar.DAY_OF_YEAR, 14) }.time
        return earliest.after(cutoff)
    }

    /**
     * One to five letters with an optional ".X" class suffix, checked after upper-casing. "brk.b"
     * passes, while "600123" and "ABCDEF" do not.
     */
    private fun String.isLikelyUsTicker(): Boolean {
        return trim().uppercase(Locale.US).matches(Regex("[A-Z]{1,5}(?:\\.[A-Z])?"))
    }

    /**
     * Accepts millisecond values from the fixed lower bound up to one hour past the current time,
     * so clock skew of up to an hour is tolerated.
     */
    private fun Long.isReasonableNewsTimestamp(): Boolean {
        val now = System.currentTimeMillis() + 60L * 60L * 1000L
        return this in 946656000000L..now
    }

    /**
     * Rejects anything whose name or type fields mention a fund, bond or similar word. It then
     * accepts US-group market codes with a ticker-shaped code, Hong Kong-style entries, or
     * six-digit codes with a listed prefix. Example: code 600123 with quote id "1.600123" fails
     * the first two checks and passes the prefix pattern.
     */
    private fun isStockSearchCandidate(
        item: JSONObject,
        code: String,
        name: String,
        quoteId: String,
        market: String,
    ): Boolean {
        val normalizedCode = code.trim().uppercase(Locale.US).substringBefore(".")
        val typeText = listOf(
            name,
            item.optFirstString(
                "SecurityTypeName", "SECURITY_TYPE_NAME", "TypeName", "SecurityType",
                "SECURITYTYPE", "SecurityTypeCode", "QuoteType",
            ),
        ).joinToString(" ").lowercase(Locale.CHINA)
        val nonStockKeywords = listOf(
            "基金", "etf", "lof", "联接", "qdii", "reits", "reit", "债", "转债", "可转债",
            "债券", "理财", "货币",
        )
        if (nonStockKeywords.any { typeText.contains(it) }) return false

        // The market number comes from the quote id's prefix, with the market field used when that
        // prefix is blank.
        val marketCode = quoteId.substringBefore(".").ifBlank { market }
        val usMarket = listOf("105", "106", "107").contains(marketCode)
        if (usMarket && normalizedCode.isLikelyUsTicker()) return true

        // A market code of 116, or any five-character code, is accepted without further checks.
        val hkMarket = marketCode == "116" || normalizedCode.length == 5 || normalizedCode.contains(".HK")
        if (hkMarket) return true

        return normalizedCode.matches(Regex("(000|001|002|003|200|300|301|600|601|603|605|688|689|900)\\d{3}"))
    }

    /**
     * Only blank text and "--" are rejected; "-" counts as valid, which is why callers such as
     * fetchWatchFundQuote exclude it separately.
     */
    private fun String.isValidPercentText(): Boolean {
        val trimmed = trim()
        return trimmed.isNotBlank() && trimmed != "--"
    }

    /**
     * Only six-digit codes qualify. A code starting with 5 maps to "1." plus the code, and one
     * starting with 15, 16 or 18 maps to "0." plus the code. Any other code gets no candidate,
     * e.g. 000001 gives an empty list.
     */
    internal fun listedFundSecidCandidates(code: String): List<String> {
        val trimmed = code.trim()
        if (!trimmed.matches(Regex("\\d{6}"))) return emptyList()
        if (trimmed.startsWith("5")) return listOf("1.$trimmed")
        if (!trimmed.startsWith("15") && !trimmed.startsWith("16") && !trimmed.startsWith("18")) return emptyList()
        return listOf("0.$trimmed")
    }

    /**
     * Requires 6 to 80 characters and no "javascript". At least one character must be something
     * other than a digit, whitespace or ".:-/", which rules out bare times and dates.
     */
    private fun String.looksLikeNewsTitle(): Boolean {
        if (isBlank() || length < 6 || length > 80) return false
        if (contains("javascript", ignoreCase = true)) return false
        return any { !it.isDigit() && !it.isWhitespace() && !".:-/".contains(it) }
    }

    /**
     * Ids starting "0." or "1." are cn. Otherwise the part after the first dot is compared with
     * fixed index codes, so "100.HSI" is hk, and text without a dot is compared whole.
     */
    private fun marketType(secid: String): String {
        val code = secid.substringAfter('.', secid).uppercase(Locale.US)
        return when {
            secid.startsWith("0.") || secid.startsWith("1.") -> "cn"
            code in setOf("HSI", "HSCEI", "HSTECH") -> "hk"
            code in setOf("NDX", "DJIA", "SPX", "IXIC", "DJI") -> "us"
            else -> "unknown"
        }
    }

    /**
     * A six-digit keyword must equal the code, and one to five digits must be a code prefix. CJK
     * text must appear in a name or score at least MIN_RELAXED_FUND_MATCH_SCORE. Two to 20 letters
     * must start one of the spelling fields. Anything else, such as mixed letters and digits, is
     * rejected.
     */
    private fun JSONObject.matchesFundSearch(keyword: String): Boolean {
        val text = keyword.trim().replace(Regex("\\s+"), "")
        val code = optString("CODE", "")
        val name = optString("NAME", "")
        val fullName = optString("FULLNAME", name)

        if (text.matches(Regex("\\d{6}"))) {
            return code == text
        }
        if (text.matches(Regex("\\d{1,5}"))) {
            return code.startsWith(text)
        }
        if (text.any { it.isCjk() }) {
            return name.contains(text) ||
                fullName.contains(text) ||
                fundNameMatchScore(
                    text,
                    FundSearchResult(
                        code,
                        name,
                        fullName,
                        optString("TYPE", ""),
                        "",
                        "online",
                        optFundSearchYearReturn(),
                    ),
                ) >= MIN_RELAXED_FUND_MATCH_SCORE
        }
        if (text.matches(Regex("[A-Za-z]{2,20}"))) {
            val upper = text.uppercase(Locale.US)
            return listOf("JP", "PINYIN", "QUANPIN", "SPELL", "QP")
                .any { optString(it, "").uppercase(Locale.US).startsWith(upper) }
        }
        return false
    }

    /**
     * Keeps whichever side exists when the other is null, and null only when both are. The
     * realtime estimate is the base, and the official NAV supplies lastNav, navDate and prevChange
     * whenever it has them.
     */
    private fun mergeEstimate(realtime: FundEstimate?, latestNav: FundEstimate?): FundEstimate? {
        if (realtime == null && latestNav == null) return null
        if (realtime == null) return latestNav
        if (latestNav == null) return realtime

        val realtimeChange = realtime.change.takeIf { it.isValidPercentText() }
        val navChange = latestNav.change.takeIf { it.isValidPercentText() }
        return realtime.copy(
            lastNav = latestNav.lastNav.ifBlank { realtime.lastNav },
            navDate = latestNav.navDate.ifBlank { realtime.navDate },
            change = realtimeChange ?: navChange ?: realtime.change,
            prevChange = navChange ?: latestNav.prevChange.ifBlank { realtime.prevChange },
            time = realtime.time.ifBlank { latestNav.time },
            estimateChange = realtime.estimateChange.ifBlank { realtimeChange ?: "" },
        )
    }

    /**
     * Turns slashes into dashes and keeps the first ten characters. A three-part date then gets a
     * four-digit year and a two-digit month and day, so a single-digit month or day gains a
     * leading zero. Text that does not split into three parts is returned after the first step.
     */
    private fun String.normalizeDateText(): String {
        val clean = replace("/", "-").take(10)
        val parts = clean.split("-")
        if (parts.size != 3) return clean
        return listOf(
            parts[0].padStart(4, '0'),
            parts[1].padStart(2, '0'),
            parts[2].padStart(2, '0'),
        ).joinToString("-")
    }

    /**
     * Lowercases and removes all whitespace, so titles differing only in case or spacing collapse
     * to one key in fetchNews.
     */
    private fun String.normalizeNewsKey(): String =
        lowercase(Locale.CHINA).replace(Regex("\\s+"), "")

    /**
     * Rewrites a run of numeral characters followed by a month or year suffix into digits. For
     * example, a single numeral character followed by the year suffix becomes its digit plus the
     * suffix; runs that cannot be converted stay unchanged.
     */
    private fun String.normalizeRelaxedChineseDurationNumbers(): String =
        Regex("([零一二两三四五六七八九十]+)(个月|月|年)").replace(this) { match ->
            match.groupValues[1].toRelaxedChineseNumber()?.let { "$it${match.groupValues[2]}" } ?: match.value
        }

    /**
     * A quote id shaped like "digits.code" is returned as it is. Otherwise an explicit market
     * value decides the prefix first, then the code's shape: five characters give 116, a leading 6
     * or 9 gives 1, and a leading 0, 2 or 3 gives 0. Example: "00700" with no market gives
     * "116.00700". An empty string means no mapping was found.
     */
    private fun normalizeStockSecid(code: String, quoteId: String, market: String): String {
        val cleanQuoteId = quoteId.trim()
        if (cleanQuoteId.matches(Regex("\\d+\\.[A-Za-z0-9]+"))) return cleanQuoteId

        val c = code.trim().uppercase(Locale.US)
        if (c.isBlank()) return ""
        val secid = when {
            market == "0" || market.equals("SH", ignoreCase = true) -> "1"
            market == "1" || market.equals("SZ", ignoreCase = true) -> "0"
            c.length == 5 || c.contains(".HK") -> "116"
            c.startsWith("6") || c.startsWith("9") -> "1"
            c.startsWith("0") || c.startsWith("2") || c.startsWith("3") -> "0"
            else -> ""
        }
        if (secid.isBlank()) return ""
        return "$secid.${c.substringBefore(".")}"
    }

    /**
     * Lowercases, turns full-width parentheses into ASCII, removes every parenthesised part and
     * then every separator, so "ABC (QDII) - A" becomes "abca". Duration numerals are normalised
     * last.
     */
    private fun String.normalizedFundNameForRelaxedMatch(): String {
        val normalized = trim()
            .lowercase(Locale.CHINA)
            .replace("（", "(")
            .replace("）", ")")
            .replace(Regex("\\([^)]*\\)"), "")
            .replace(Regex("[\\s·•,，。:：/\\\\_-]+"), "")
        return normalized.normalizeRelaxedChineseDurationNumbers()
    }

    /**
     * Replaces only the first matching full prefix with its short form and returns at once. Text
     * with no listed prefix is returned unchanged.
     */
    private fun String.normalizedRelaxedFundCompanyAlias(): String {
        for ((from, to) in RELAXED_FUND_COMPANY_ALIASES) {
            val fromKey = from.lowercase(Locale.CHINA)
            val toKey = to.lowercase(Locale.CHINA)
            if (startsWith(fromKey)) {
                return toKey + removePrefix(fromKey)
            }
        }
        return this
    }

    /**
     * Returns the first listed key whose value is a number, or a string that parses after removing
     * commas and yen signs; "1,234.50" gives 1234.5. A present key that does not parse falls
     * through to the next key. The result is 0.0 when none works, which looks the same as a real
     * zero.
     */
    private fun JSONObject.optDoubleFlexible(vararg keys: String): Double {
        keys.forEach { name ->
            if (has(name)) {
                val value = opt(name)
                when (value) {
                    is Number -> return value.toDouble()
                    is String -> value.replace(",", "")
                        .replace("¥", "")
                        .replace("￥", "")
                        .trim()
                        .toDoubleOrNull()
                        ?.let { return it }
                }
            }
        }
        return 0.0
    }

    /**
     * Strips a trailing "%" and a leading "+" before parsing, so "+1.5%" gives 1.5. Null when no
     * listed key holds a number.
     */
    internal fun JSONObject.optDoubleValue(vararg names: String): Double? {
        names.forEach { name ->
            when (val value = opt(name)) {
                is Number -> return value.toDouble()
                is String -> value.trim()
                    .removeSuffix("%")
                    .removePrefix("+")
                    .toDoubleOrNull()
                    ?.let { return it }
            }
        }
        return null
    }

    /**
     * Returns the first trimmed value that is not blank, "--" or the literal "null", or an empty
     * string. A plain "-" is returned as a value.
     */
    internal fun JSONObject.optFirstString(vararg names: String): String {
        names.forEach { name ->
            val value = optString(name, "").trim()
            if (value.isNotBlank() && value != "--" && value != "null") return value
        }
        return ""
    }

    /**
     * The first one-year return field present is formatted as a signed percent. The result is an
     * empty string when none is present.
     */
    private fun JSONObject.optFundSearchYearReturn(): String =
        optFirstString(
            "SYL_1N", "syl_1n", "SYL_1Y", "syl_1y", "SYL1N", "SYL1Y",
            "YEAR", "year", "YEARRETURN", "yearReturn", "ONE_YEAR", "oneYear",
        ).takeIf { it.isNotBlank() && it != "-" && it != "--" }?.let { formatPlainPercent(it) } ?: ""

    /**
     * Tries the fields in order and returns the first whose text parses to a plausible timestamp.
     * When none does, it returns the first non-blank raw text with 0 as the timestamp.
     */
    private fun JSONObject.optNewsPublicationTime(): Pair<String, Long> {
        var fallback = ""
        val fields = listOf(
            "showTime", "ShowTime", "publishTime", "PublishTime", "pubTime",
            "PubTime", "publishDate", "PublishDate", "newsTime", "NewsTime",
            "time", "Time", "date", "Date",
        )
        for (field in fields) {
            val value = optString(field, "").trim()
            if (value.isBlank() || value == "--" || value == "null") continue
            // The first non-blank value is remembered even when it cannot be parsed, so the item
            // still shows some time text.
            if (fallback.isBlank()) fallback = value
            val stamp = value.toNewsTimestamp()
            if (stamp.isReasonableNewsTimestamp()) return value to stamp
        }
        return fallback to 0L
    }

    /**
     * Accepts the named field either as an object or as an array whose first element is an object.
     */
    private fun JSONObject.optObjectOrArrayFirst(name: String): JSONObject? =
        optJSONObject(name)
            ?: optJSONArray(name)?.optJSONObject(0)

    /**
     * Missing values give "-", and text already ending in "%" is kept exactly. A bare number is
     * reformatted, so "12.5" becomes "+12.50%" while "12.5%" stays "12.5%". Any other text gives
     * "-".
     */
    private fun JSONObject.optPercentField(vararg names: String): String {
        val value = optFirstString(*names)
        if (value.isBlank() || value == "-" || value == "--") return "-"
        return when {
            value.endsWith("%") -> value
            value.toDoubleOrNull() != null -> formatPlainPercent(value)
            else -> "-"
        }
    }

    /**
     * Tries three sources in turn and uses the first that yields any share: a JSON object, then an
     * HTML table, then a label search in the raw text. In the last case each missing share shows
     * "--".
     */
    internal fun parseAssetDistribution(body: String): FundAssetDistribution {
        if (body.isBlank()) return FundAssetDistribution()
        return body.extractJsonObject()?.let { parseAssetDistributionFromJson(it) }
            ?.takeIf { it.hasAnyValue() }
            ?: parseAssetDistributionFromHtml(body).takeIf { it.hasAnyValue() }
            ?: FundAssetDistribution(
                body.extractLabelPercent("股票"),
                body.extractLabelPercent("现金"),
                body.extractLabelPercent("基金"),
                body.extractLabelPercent("其他"),
            )
    }

    /**
     * Treats the first row with a cell naming any label as the header, and the first later row
     * containing a "%" as the values. Values are matched by column. A header with no later percent
     * row is skipped in favour of the next header row.
     */
    private fun parseAssetDistributionFromHtml(body: String): FundAssetDistribution {
        val rows = body.extractHtmlRows()
        for ((index, row) in rows.withIndex()) {
            if (row.none { it.contains("股票") || it.contains("现金") || it.contains("基金") || it.contains("其他") }) continue
            val nextRow = rows.drop(index + 1).firstOrNull { candidate ->
                candidate.any { it.contains("%") }
            } ?: continue

            // Takes the percent cell in the same column as the header cell naming the label.
            fun valueFor(label: String): String {
                val column = row.indexOfFirst { it.contains(label) }
                val cell = nextRow.getOrNull(column)?.trim().orEmpty()
                // A label missing from the header gives column -1; getOrNull then yields null, so
                // that share becomes "-".
                return if (cell.isValidPercentText()) cell else "-"
            }

            return FundAssetDistribution(
                valueFor("股票"),
                valueFor("现金"),
                valueFor("基金"),
                valueFor("其他"),
            )
        }
        return FundAssetDistribution()
    }

    /**
     * Each pair is listed in both directions, so relaxedFundCompanyAliasVariants can swap either
     * spelling into the other.
     */
    private val RELAXED_FUND_COMPANY_ALIAS_VARIANTS = listOf(
        "中银基金" to "中银国际",
        "中银国际" to "中银基金",
        "信诚基金" to "诚信基金",
        "诚信基金" to "信诚基金",
        "中国人寿" to "中国人膳",
        "中国人膳" to "中国人寿",
        "易方达" to "易方迭",
        "易方迭" to "易方达",
        "兴業基金" to "兴业基金",
        "兴业基金" to "兴業基金"
    )

    /**
     * Same cutoff rules as fundPeriodReturn, but on kline close prices. It returns "-" with fewer
     * than two points, an unreadable date, or a series that begins after the cutoff.
     */
    private fun List<StockKlinePoint>.periodReturn(
        days: Int = 0,
        months: Int = 0,
        years: Int = 0
    ): String {
        if (size < 2) return "-"
        val latest = last()
        val anchorTime = Calendar.getInstance(Locale.CHINA).apply {
            time = latest.date.parseKlineDate() ?: return "-"
            if (days > 0) add(Calendar.DAY_OF_YEAR, -days)
            if (months > 0) add(Calendar.MONTH, -months)
            if (years > 0) add(Calendar.YEAR, -years)
        }.time
        val oldestDate = first().date.parseKlineDate() ?: return "-"
        if (oldestDate.after(anchorTime)) return "-"
        // Latest point that is not after the anchor date.
        val base = lastOrNull { point ->
            point.date.parseKlineDate()?.let { !it.after(anchorTime) } == true
        } ?: return "-"
        // Example: a latest close of 12.0 against a base close of 10.0 gives "+20.00%".
        return formatPercentReturn(latest.close, base.close)
    }

    /**
     * SimpleDateFormat.parse(String) reads from the start and may ignore trailing text, so a
     * "yyyy-MM-dd HH:mm" value yields its date. Unparseable text gives null.
     */
    private fun String.parseKlineDate(): Date? {
        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(this)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Looks first at the known list fields, and walks the whole object only when they yield
     * nothing. Points are made unique by date, keeping the first, and sorted by date text. The
     * text sort follows the calendar because dates are normalised to zero-padded "yyyy-MM-dd".
     */
    internal fun parseFundNavPoints(body: String): List<FundNavPoint> {
        val json = body.extractJsonObject() ?: return emptyList()
        val data = json.optJSONObject("Data")
        val webList = data?.optJSONArray("LSJZList")
            ?: json.optJSONArray("LSJZList")
            ?: json.optJSONArray("Datas")
        val points = mutableListOf<FundNavPoint>()

        if (webList != null) {
            collectFundNavPoints(webList, points)
        }
        if (points.isEmpty()) {
            collectFundNavPoints(json, points)
        }

        return points
            .distinctBy { it.date }
            .sortedBy { it.date }
    }

    private fun parseRealtimeEstimateBody(body: String, fallbackCode: String): FundEstimate? {
        val json = body.extractJsonObject() ?: return null
        // The source is the first element of a Datas array, or a Datas or Data object, or else the
        // root object itself.
        val source = json.optJSONArray("Datas")?.optJSONObject(0)
            ?: json.optJSONObject("Datas")
            ?: json.optJSONObject("Data")
            ?: json
        val code = source.optFirstString("FCODE", "fundcode", "CODE").ifBlank { fallbackCode }
        val name = source.optFirstString("SHORTNAME", "NAME", "name", "fundname", "FundName")
        val nav = source.optFirstString("DWJZ", "dwjz", "NAV", "NAVNETVALUE")
        val navDate = source.optFirstString("FSRQ", "jzrq", "JZRQ", "NAVDATE", "PDATE")
        val estimate = source.optFirstString("GSZ", "gsz", "GZ", "ESTIMATE")
        val estimateChange = formatFundPercent(source.optFirstString("GSZZL", "gszzl", "GZZZL", "NAVCHGRT"))
        val estimateTime = source.optFirstString("GZTIME", "gztime", "UPDATETIME", "UPDATE_TIME", "PDATE")
        // A payload with neither an estimate value nor a NAV value is treated as no estimate.
        if (estimate.isBlank() && nav.isBlank()) return null

        // change repeats the formatted estimate change, so mergeEstimate sees it as the realtime
        // change.
        return FundEstimate(
            code = code,
            name = name,
            lastNav = nav,
            navDate = navDate,
            estimate = estimate,
            estimateChange = estimateChange,
            time = estimateTime,
            change = estimateChange
        )
    }

    /**
     * Depth-first search that returns the first object, at any depth, with at least one share
     * value. Null when none has one.
     */
    private fun parseAssetDistributionFromJson(value: Any?): FundAssetDistribution? {
        when (value) {
            is JSONObject -> {
                val direct = FundAssetDistribution(
                    value.optPercentField("GP", "STOCK", "Stock", "stock", "GPZB", "stockRatio"),
                    value.optPercentField("XJ", "CASH", "Cash", "cash", "XJZB", "cashRatio"),
                    value.optPercentField("JJ", "FUND", "Fund", "fund", "JJZB", "fundRatio"),
                    value.optPercentField("QT", "OTHER", "Other", "other", "QTZB", "otherRatio")
                )
                if (direct.hasAnyValue()) return direct

                val keys = value.keys()
                while (keys.hasNext()) {
                    val nested = parseAssetDistributionFromJson(value.opt(keys.next()))
                    if (nested != null && nested.hasAnyValue()) return nested
                }
            }
            is JSONArray -> {
                for (index in 0 until value.length()) {
                    val nested = parseAssetDistributionFromJson(value.opt(index))
                    if (nested != null && nested.hasAnyValue()) return nested
                }
            }
        }
        return null
    }

    /**
     * Parses in the given zone with strict field checks and returns epoch milliseconds. Any
     * failure gives 0.
     */
    private fun String.parseNewsDate(pattern: String, zone: TimeZone): Long {
        return try {
            SimpleDateFormat(pattern, Locale.CHINA).apply {
                timeZone = zone
                isLenient = false
            }.parse(this)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    private fun parseNewsJson(body: String, sourceName: String, sourceUrl: String): List<NewsItem> {
        val json = body.extractJsonObject() ?: return emptyList()
        val result = mutableListOf<NewsItem>()
        collectNewsObjects(json, sourceName, sourceUrl, result)
        return result
    }

    /**
     * JSONObject(body) throws on text that is not a JSON object, and that error is not caught
     * here. Items without a code or name are skipped.
     */
    internal fun parseRankingItems(body: String, market: String, type: String): List<RankingItem> {
        val json = JSONObject(body)
        val data = json.optJSONObject("data") ?: return emptyList()
        val diff = data.optJSONArray("diff") ?: return emptyList()
        val result = mutableListOf<RankingItem>()

        for (index in 0 until diff.length()) {
            val item = diff.optJSONObject(index) ?: continue
            val code = item.optString("f12", "")
            val name = item.optString("f14", "")
            val price = item.optString("f2", "--")
            val rawMarket = item.optFirstString("f13", "market")
            val change = formatMarketRankingPercent(item.optString("f3", "--"))
            // A formatted zero is "+0.00%", so zero counts as positive; so does a change that
            // stayed "-".
            val positive = change.startsWith("+") || change == "-"
            val secid = rankingSecid(market, type, code, rawMarket)
            if (code.isNotEmpty() && name.isNotEmpty()) {
                result.add(RankingItem(code = code, name = name, price = price, changePercent = change, isPositive = positive, secid = secid))
            }
        }

        return result
    }

    /**
     * For sectors each filter is its own list element; otherwise one comma-separated string holds
     * them all. An unknown market gets the same filters as the last named market.
     */
    internal fun rankingFsTypes(market: String, type: String): List<String> {
        if (type == "sector") {
            return when (market) {
                "港股" -> listOf("m:128+t:3", "m:128+t:4", "m:128+t:1", "m:128+t:2")
                "美股" -> listOf("m:105+t:3", "m:105", "m:106", "m:107")
                "沪深京" -> listOf("m:90+t:2", "m:90+t:3")
                else -> listOf("m:90+t:2", "m:90+t:3")
            }
        }
        // A single comma-separated filter string.
        return when (market) {
            "港股" -> listOf("m:128+t:3,m:128+t:4,m:128+t:1,m:128+t:2")
            "美股" -> listOf("m:105,m:106,m:107")
            "沪深京" -> listOf("m:0+t:6,m:0+t:80,m:1+t:2,m:1+t:23,m:0+t:81+s:2048")
            else -> listOf("m:0+t:6,m:0+t:80,m:1+t:2,m:1+t:23,m:0+t:81+s:2048")
        }
    }

    /**
     * A market number from the payload always wins. Sector codes get a fixed prefix per market,
     * e.g. a sector code with an unknown market gets "90.". Other items go through
     * normalizeStockSecid with no quote id.
     */
    private fun rankingSecid(market: String, type: String, code: String, rawMarket: String): String {
        if (rawMarket.isNotBlank()) return "$rawMarket.$code"
        if (type == "sector") {
            val prefix = when (market) {
                "沪深京" -> "90"
                "美股" -> "105"
                "港股" -> "128"
                else -> "90"
            }
            return if (code.isBlank()) "" else "$prefix.$code"
        }
        return normalizeStockSecid(code, "", rawMarket)
    }

    // Swaps a leading alias for its counterpart (and back) to build alternative company names.
    private fun String.relaxedFundCompanyAliasVariants(): List<String> {
        val variants = mutableListOf<String>()
        for ((alias, replacement) in RELAXED_FUND_COMPANY_ALIAS_VARIANTS) {
            val aliasLower = alias.lowercase(Locale.CHINA)
            val replacementLower = replacement.lowercase(Locale.CHINA)
            // The continue means each pair adds at most one variant.
            if (startsWith(aliasLower)) {
                variants.add(replacementLower + removePrefix(aliasLower))
                continue
            }
            if (startsWith(replacementLower)) {
                variants.add(aliasLower + removePrefix(replacementLower))
            }
        }
        return variants.distinct()
    }

    /**
     * Search queries for a fund name, most faithful first: the name as typed, then the normalized
     * name, without its share class, without weak words, with the company alias, the company's
     * alias variants and the core tokens joined.
     */
    private fun String.toRelaxedFundSearchQueries(): List<String> {
        // Queries are ordered from closest to loosest, and blanks and duplicates are removed.
        // searchFundsRelaxed relies on this order, since only results of the first query skip the
        // score threshold.
        val normalized = normalizedFundNameForRelaxedMatch()
        val core = normalized.stripRelaxedFundShareClassSuffix()
        val withoutWeakWords = core.removeRelaxedFundWeakWords()
        return (
            listOf(trim(), normalized, core, withoutWeakWords, withoutWeakWords.normalizedRelaxedFundCompanyAlias()) +
                normalized.relaxedFundCompanyAliasVariants() +
                withoutWeakWords.toRelaxedFundCoreTokens().joinToString("")
            ).filter { it.isNotBlank() }.distinct()
    }

    /**
     * Indexes the diff entries by "f13.f12" and then emits one IndexData per enabled config, in
     * config order. A config is skipped when it has no matching quote, no price or no percent.
     * Each config's id passes through FundDatabase.migrateIndexSecid before the lookup.
     */
    internal fun parseMarketIndices(body: String, enabledConfigs: List<IndexConfig>): List<IndexData> {
        val json = JSONObject(body)
        val data = json.optJSONObject("data") ?: return emptyList()
        val diff = data.optJSONArray("diff") ?: return emptyList()
        val quotesBySecid = mutableMapOf<String, JSONObject>()

        for (index in 0 until diff.length()) {
            val item = diff.optJSONObject(index) ?: continue
            val code = item.optFirstString("f12", "code")
            val market = item.optFirstString("f13", "market")
            if (code.isNotBlank() && market.isNotBlank()) {
                quotesBySecid["$market.$code"] = item
            }
        }

        return enabledConfigs.mapNotNull { config ->
            val secid = FundDatabase.migrateIndexSecid(config.secid)
            val item = quotesBySecid[secid] ?: return@mapNotNull null
            val current = item.optDoubleValue("f2", "price") ?: return@mapNotNull null
            val change = item.optDoubleValue("f4", "change") ?: 0.0
            val percent = item.optDoubleValue("f3", "changePercent") ?: return@mapNotNull null
            // Unlike formatPercent, changePercent carries no "+" sign. For example, a percent of
            // -1.234 gives "-1.23%" with isPositive false.
            IndexData(
                secid = secid,
                name = item.optFirstString("f14", "name").ifBlank { config.name },
                value = String.format(Locale.CHINA, "%.2f", current),
                change = String.format(Locale.CHINA, if (change >= 0) "+%.2f" else "%.2f", change),
                changePercent = String.format(Locale.CHINA, "%.2f%%", percent),
                isPositive = percent >= 0,
                status = tradingStatus(secid)
            )
        }
    }

    /**
     * Each point's preClose is the close of the previous parsed row. The first row uses its own
     * close, so its daily change works out to zero. Rows without a numeric close are skipped and
     * do not move previousClose forward.
     */
    internal fun parseStockKlinePoints(body: String): List<StockKlinePoint> {
        val json = body.extractJsonObject() ?: return emptyList()
        val data = json.optJSONObject("data") ?: return emptyList()
        val name = data.optString("name", "")
        val klines = data.optJSONArray("klines") ?: return emptyList()
        val points = mutableListOf<StockKlinePoint>()
        var previousClose: Double? = null

        for (index in 0 until klines.length()) {
            // Comma-separated row: field 0 is the date, field 2 the close.
            val fields = klines.optString(index).split(",")
            if (fields.size >= 3) {
                val date = fields[0]
                val close = fields[2].toDoubleOrNull() ?: continue
                points.add(StockKlinePoint(date, close, previousClose ?: close, name))
                previousClose = close
            }
        }

        return points
    }

    /**
     * Parses both JSON and HTML and joins them, JSON first, so on duplicate codes or names the
     * JSON entry is kept. At most ten holdings are returned.
     */
    internal fun parseTopStockHoldings(body: String): List<FundTopStockHolding> {
        if (body.isBlank()) return emptyList()

        val parsed = body.extractJsonObject()?.let { json ->
            buildList<FundTopStockHolding> {
                collectTopStockHoldings(json, this)
            }
        }.orEmpty()

        val htmlFallback = parseTopStockHoldingsFromHtml(body)
        return (parsed + htmlFallback)
            .filter { it.name.orEmpty().isNotBlank() }
            .distinctBy { it.code.orEmpty().ifBlank { it.name } }
            .take(10)
    }

    /**
     * Rows without a recognised code or without any percent cell are skipped. The first percent
     * cell is the holding ratio, and the second, if any, is the quarter change.
     */
    private fun parseTopStockHoldingsFromHtml(body: String): List<FundTopStockHolding> {
        val rows = body.extractHtmlRows()
        val result = mutableListOf<FundTopStockHolding>()

        for (row in rows) {
            val codeIndex = row.indexOfFirst { it.takeStockCode().isNotBlank() }
            if (codeIndex < 0) continue
            val code = row[codeIndex].takeStockCode()
            // The cell right after the code is the name unless it is blank or holds a "%".
            // Otherwise the first cell that looks like a stock name is used.
            val name = row.getOrNull(codeIndex + 1)?.takeIf { text ->
                !text.contains("%") && text.isNotBlank()
            } ?: row.firstOrNull { field -> field.isLikelyStockName() } ?: continue
            val percentFields = row.mapNotNull { field ->
                field.toPercentTextOrNull()
            }
            val ratio = percentFields.firstOrNull() ?: continue
            val profit = percentFields.getOrNull(1)?.let { text ->
                text.asDashDash()
            } ?: "--"
            result.add(
                FundTopStockHolding(
                    code = code,
                    name = name,
                    holdingRatio = ratio,
                    quarterChange = profit
                )
            )
        }

        return result
    }


    /**
     * Normalises the name the same way as normalizedFundNameForRelaxedMatch, without the duration
     * step. Purely Latin text has no share class. A name ending in one of the letters a, b, c, d,
     * e, i or y gives that letter upper-cased, e.g. a name ending in "c" gives "C".
     */
    private fun String.relaxedFundShareClass(): String? {
        val compact = trim()
            .lowercase(Locale.CHINA)
            .replace("（", "(")
            .replace("）", ")")
            .replace(Regex("""\([^)]*\)"""), "")
            .replace(Regex("""[\s·•,，。:：/\\_-]+"""), "")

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

    /**
     * Removes each weak word, lowercased, everywhere it occurs, one word after another in list
     * order.
     */
    private fun String.removeRelaxedFundWeakWords(): String {
        var result = this
        RELAXED_FUND_WEAK_WORDS.forEach { word ->
            result = result.replace(word.lowercase(Locale.CHINA), "")
        }
        return result
    }

    /**
     * A code that normalizeStockSecid can map is used without any request. Otherwise the code is
     * searched if it looks like a US ticker, else the name is searched; with neither the result is
     * an empty string. Results are cached for a day by the upper-cased query.
     */
    private fun resolveTopStockSecid(stock: FundTopStockHolding): String {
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


        if (cached != null && System.currentTimeMillis() - cached.second < YEAR_RETURN_CACHE_DURATION) {
            return cached.first
        }

        val result = searchTopStockSecid(searchQuery, stock)

        // Blank results are not cached, so an unresolvable holding is searched again on every
        // call.
        if (result.isNotBlank()) {
            topStockSecidCache[cacheKey] = result to System.currentTimeMillis()
        }

        return result
    }

    /**
     * Picks maxPoints evenly spaced indices, including the first and last point. With 201 points
     * and 80 wanted, step = 200 / 79 ≈ 2.53 and index 79 maps to point 200. distinctBy on date can
     * return fewer than maxPoints.
     */
    private fun List<FundPerformancePoint>.sampleForChart(maxPoints: Int): List<FundPerformancePoint> {
        if (size <= maxPoints) {
            return this
        }

        if (maxPoints <= 2) {
            return listOf(first(), last())
        }

        val step = (size - 1).toDouble() / (maxPoints - 1).toDouble()
        return (0 until maxPoints).map { index ->
            this[(index * step).toInt().coerceIn(0, lastIndex)]
        }.distinctBy { it.date }
    }

    /**
     * Each row must pass matchesFundSearch against the same keyword, so loose server hits are
     * dropped. Rows without a code are skipped, and any exception gives an empty list.
     */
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
            error.printStackTrace()
            emptyList()
        }
    }

    suspend fun searchFundsRelaxed(keyword: String): List<FundSearchResult> {
        // Fund codes and Latin keywords go straight to the online search
        if (Regex("""\d{1,6}""").matches(keyword) || Regex("""[A-Za-z]{2,20}""").matches(keyword)) {
            return searchFundsOnline(keyword)
        }

        // Runs one online search per query, one after the other, in the order
        // toRelaxedFundSearchQueries produced.
        val queries = keyword.toRelaxedFundSearchQueries()
        val candidates = linkedMapOf<String, FundSearchResult>()

        // Results whose share class conflicts with the keyword in both names are dropped. The sort
        // subtracts the query index, but it only decides insertion order, because putIfAbsent
        // keeps the first result seen per code.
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

                // Every result of the first query is kept. Later, looser queries add only results
                // scoring at least MIN_RELAXED_FUND_MATCH_SCORE.
                if (score < MIN_RELAXED_FUND_MATCH_SCORE && queryIndex != 0) {
                    return@forEach
                }

                candidates.putIfAbsent(result.code, result)
            }
        }

        // sortedByDescending is stable, so equal scores keep the order in which the results were
        // found. At most 24 are returned.
        return candidates.values
            .sortedByDescending { fundNameMatchScore(keyword, it) }
            .take(24)
    }

    /**
     * Takes the text between the first "(" and the next ")" as the JSON body. Only entries passing
     * isStockSearchCandidate that yield a code, a name and a quote id are kept, de-duplicated by
     * quote id and capped at 20. Any exception gives an empty list.
     */
    suspend fun searchStocks(keyword: String): List<WatchSearchResult> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.getText(ApiCatalog.stockSearch(keyword)) {
                it.contains("QuotationCodeTable") || it.contains("\"Data\"")
            } ?: return@withContext emptyList()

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

            results.distinctBy { it.secid }.take(20)
        } catch (error: Exception) {
            error.printStackTrace()
            emptyList()
        }
    }

    companion object {
        fun isNonEmptyList(items: List<String>): Boolean = items.isNotEmpty()

        /**
         * Same payload check as the one searchStocks passes to getText.
         */
        internal fun containsQuotationData(text: String): Boolean =
            text.contains("QuotationCodeTable") || text.contains("\"Data\"")
    }

    /**
     * Blocking search that turns every mappable result into a candidate and returns the id of the
     * one that scores highest against the holding. The result is an empty string when no candidate
     * scores above zero or anything fails.
     */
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


    private fun String.toRelaxedFundCoreTokens(): List<String> {
        val cleaned = removeRelaxedFundWeakWords()
        // Every token word contained in the cleaned text is a token, including words that overlap
        // each other.
        val selectedWords = RELAXED_FUND_TOKEN_WORDS.filter { cleaned.contains(it) }.toMutableList()
        Regex("").findAll(cleaned).forEach { match ->
            val token = match.value
            if (selectedWords.none { word -> token == word || token.contains(word) }) {
                selectedWords += token
            }
        }
        // Tokens are trimmed, and those shorter than two characters or repeated are dropped.
        return selectedWords.map { it.trim() }.filter { it.length >= 2 }.distinct()
    }

    /**
     * Returns the strong words found in both texts, in list order; each one is worth 22 points in
     * fundNameMatchScore.
     */
    private fun sharedStrongFundWords(left: String, right: String): List<String> {
        return RELAXED_FUND_STRONG_WORDS.filter { word -> left.contains(word) && right.contains(word) }
    }

    private fun String.stripRelaxedFundShareClassSuffix(): String {
        return replace(Regex(""), "")
    }

    private fun String.takeStockCode(): String {
        return Regex("").find(this)?.value
            ?: Regex("", RegexOption.IGNORE_CASE).find(this)?.value?.uppercase(Locale.US)
            ?: ""
    }

    /**
     * An https link is kept and an http one is switched to https, and a "//" link gets "https:" in
     * front. A "/" link gets the scheme and host of sourceUrl. Any other link is resolved against
     * sourceUrl's directory, so "item.html" under ".../a/list.json" becomes ".../a/item.html".
     */
    private fun String.toAbsoluteNewsUrl(sourceUrl: String): String {
        if (startsWith("https://")) return this
        if (startsWith("http://")) return replaceFirst("http://", "https://")
        if (startsWith("//")) return "https:$this"
        if (startsWith("/")) {
            val source = Regex("""^(https?://[^/]+)""").find(sourceUrl)?.value ?: "https://eastmoney.com"
            return source + this
        }
        return sourceUrl.substringBeforeLast("/", "") + "/" + this
    }

    private fun JSONObject.toFundNavPointOrNull(): FundNavPoint? {
        val date = optFirstString("", "PDATE", "NAVDATE", "NAV_DATE", "date", "Date").normalizeDateText()
        // A point needs a numeric NAV and a non-blank date, otherwise it is null. The cumulative
        // value falls back to the unit NAV when missing.
        val nav = optFirstString("", "NAV", "NAVNETVALUE", "NAV_VALUE", "", "").toDoubleOrNull() ?: return null
        val accumulateNav = optFirstString("", "ACCUMULATENAV", "", "", "").toDoubleOrNull() ?: nav
        val dayChangePercent = formatFundPercent(
            optFirstString("", "NAVCHGRT", "", "CHANGERATIO", "")
        )
        if (date.isBlank()) return null
        return FundNavPoint(
            date = date,
            nav = nav,
            cumulative = accumulateNav,
            change = dayChangePercent
        )
    }

    private fun Long.toNewsTimeText(): String {
        // Non-positive timestamps give an empty string, so collectNewsObjects then uses the raw
        // time text instead.
        if (this <= 0L) return ""
        val zone = TimeZone.getTimeZone("Asia/Shanghai")
        val now = Calendar.getInstance(zone, Locale.CHINA)
        val target = Calendar.getInstance(zone, Locale.CHINA).apply { timeInMillis = this@toNewsTimeText }
        val pattern = when {
            // Times from a year other than the current one, in Shanghai time, are shown as a full
            // date.
            now.get(Calendar.YEAR) != target.get(Calendar.YEAR) -> "yyyy-MM-dd"
            now.get(Calendar.DAY_OF_YEAR) != target.get(Calendar.DAY_OF_YEAR) -> ""
            else -> ""
        }
        return SimpleDateFormat(pattern, Locale.CHINA).apply {
            timeZone = zone
        }.format(Date(this))
    }

    private fun String.toNewsTimestamp(): Long {
        val trimmed = trim()
        if (trimmed.isBlank()) return 0L
        trimmed.toLongOrNull()?.let { raw ->
            // 10 位按秒处理，13 位及以上按毫秒处理，其余长度视为无效
            val normalized = when (trimmed.length) {
                in 13..Int.MAX_VALUE -> raw
                10 -> raw * 1000L
                else -> 0L
            }
            // A number of any length other than the ones handled, or a value outside the plausible
            // range, gives 0.
            return if (normalized.isReasonableNewsTimestamp()) normalized else 0L
        }

        val zone = TimeZone.getTimeZone("Asia/Shanghai")
        val now = Date()
        val todayText = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            .apply { timeZone = zone }
            .format(now)
        val yearText = SimpleDateFormat("yyyy", Locale.CHINA)
            .apply { timeZone = zone }
            .format(now)
        val lastYear = ((yearText.toIntOrNull()
            ?: Calendar.getInstance(zone, Locale.CHINA).get(Calendar.YEAR)) - 1).toString()
        val compact = trimmed
            .replace("", " ")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()

        Regex("").find(compact)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let {
            return System.currentTimeMillis() - it * 60_000L
        }
        Regex("").find(compact)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let {
            return System.currentTimeMillis() - it * 3_600_000L
        }
        // This fixed marker means the current time.
        if (compact.contains("刚刚")) return System.currentTimeMillis()

        Regex("").find(compact)?.groupValues?.getOrNull(1)?.let { time ->
            val calendar = Calendar.getInstance(zone, Locale.CHINA).apply { add(Calendar.DAY_OF_YEAR, -1) }
            val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .apply { timeZone = zone }
                .format(calendar.time)
            val timestampValue = "$yesterday $time".parseNewsDate("yyyy-MM-dd HH:mm", zone)
            return if (timestampValue.isReasonableNewsTimestamp()) timestampValue else 0L
        }

        Regex("").find(compact)?.groupValues?.getOrNull(1)?.let { time ->
            val timestampValue = "$todayText $time".parseNewsDate("yyyy-MM-dd HH:mm", zone)
            return if (timestampValue.isReasonableNewsTimestamp()) timestampValue else 0L
        }

        // Full date-times are tried first, then date only. After that come the forms without a
        // year, completed first with this year and then last year, and finally a bare time
        // completed with today's date. The first plausible result wins.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss" to compact,
            "yyyy/MM/dd HH:mm:ss" to compact,
            "yyyy-MM-dd HH:mm" to compact,
            "yyyy/MM/dd HH:mm" to compact,
            "yyyy-MM-dd" to compact,
            "yyyy-MM-dd HH:mm" to "$yearText-$compact",
            "yyyy-MM-dd HH:mm" to "$lastYear-$compact",
            "yyyy-MM-dd HH:mm" to "$todayText $compact"
        )
        for ((pattern, value) in patterns) {
            val timestampValue = value.parseNewsDate(pattern, zone)
            if (timestampValue.isReasonableNewsTimestamp()) return timestampValue
        }
        return 0L
    }

    /**
     * "+1.5%" gives 1.5, and text that does not parse gives null.
     */
    internal fun String.toPercentNumberOrNull(): Double? {
        return this
            .trim()
            .removePrefix("+")
            .removeSuffix("%")
            .toDoubleOrNull()
    }

    private fun String.toPercentTextOrNull(): String? {
        val number = Regex("")
            .find(this)
            ?.value
            ?.removeSuffix("%")
            ?.toDoubleOrNull()
            ?: return null
        return formatPercent(number)
    }

    /**
     * Turns NAV history into chart points of cumulative return since the range start, capped at 80
     * points. Unlike fundPeriodReturn, a history that begins after the range start still charts
     * from its first point. The result is empty with fewer than two points, unreadable dates or a
     * non-positive base.
     */
    internal fun List<FundNavPoint>.toPerformancePoints(
        range: FundPerformanceRange
    ): List<FundPerformancePoint> {
        if (size < 2) return emptyList()
        val latestDate = last().date.parseKlineDate() ?: return emptyList()
        val firstDateText = first().date
        val earliestDate = when (range) {
            FundPerformanceRange.SINCE_START -> firstDateText.parseKlineDate() ?: return emptyList()
            else -> {
                val calendar = Calendar.getInstance(Locale.CHINA).apply { time = latestDate }
                when (range) {
                    FundPerformanceRange.SINCE_START -> Unit
                    FundPerformanceRange.MONTH_1 -> calendar.add(Calendar.MONTH, -1)
                    FundPerformanceRange.MONTH_3 -> calendar.add(Calendar.MONTH, -3)
                    FundPerformanceRange.MONTH_6 -> calendar.add(Calendar.MONTH, -6)
                    FundPerformanceRange.YEAR_1 -> calendar.add(Calendar.YEAR, -1)
                    FundPerformanceRange.YEAR_3 -> calendar.add(Calendar.YEAR, -3)
                }
                calendar.time
            }
        }

        val firstPointDate = firstDateText.parseKlineDate() ?: return emptyList()
        // 数据覆盖区间起点时，取起点当天或之前最近的净值点作为基准
        val baseIndex = if (range == FundPerformanceRange.SINCE_START || firstPointDate.after(earliestDate)) {
            0
        } else {
            indexOfLast { point ->
                val date = point.date.parseKlineDate() ?: return@indexOfLast false
                !date.after(earliestDate)
            }.takeIf { it >= 0 } ?: return emptyList()
        }
        // Example: a base cumulative value of 1.25 and a later value of 1.5 give (1.5 − 1.25) /
        // 1.25 × 100 = 20.0.
        val base = this[baseIndex].cumulative.takeIf { it > 0.0 } ?: return emptyList()
        return drop(baseIndex).map { point ->
            FundPerformancePoint(
                date = point.date,
                returnPercent = ((point.cumulative - base) / base * 100.0).toFloat()
            )
        }.sampleForChart(80)
    }

    private fun String.toRelaxedChineseNumber(): Int? {
        val digits = mapOf(
            '零' to 0,
            '一' to 1,
            '二' to 2,
            '两' to 2,
            '三' to 3,
            '四' to 4,
            '五' to 5,
            '六' to 6,
            '七' to 7,
            '八' to 8,
            '九' to 9
        )
        if (isBlank()) return null
        // Without the tens character only a single known numeral converts, e.g. one numeral
        // character gives its digit; longer text gives null.
        if (!contains('十')) return if (length == 1) digits[this[0]] else null
        val parts = split(*charArrayOf(), limit = 2)
        val tens = parts.getOrNull(0)?.takeIf { it.isNotBlank() }?.firstOrNull()?.let { digits[it] } ?: 1
        val units = parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.firstOrNull()?.let { digits[it] } ?: 0
        // Only results from 1 to 99 are accepted; anything else gives null.
        return (tens * 10 + units).takeIf { it in 1..99 }
    }


    /**
     * Combines NAV history with an exchange quote when one exists: the unit NAV, the daily change,
     * the premium and period returns on cumulative NAV. With no history, or on any exception, it
     * returns a quote holding only the code and name.
     */
    suspend fun fetchWatchFundQuote(code: String, fallbackName: String): WatchFundQuote = withContext(Dispatchers.IO) {
        try {
            val navHistory = fetchFundNavPoints(code)
            val latest = navHistory.lastOrNull() ?: return@withContext WatchFundQuote(
                code = code,
                name = fallbackName.ifBlank { code }
            )
            // Only ETF and LOF style codes get an exchange quote; other funds get null here and
            // fall back to NAV data.
            val endpointQuote = fetchListedFundMarketQuote(code)
            // Without a reported change, derive it from the last two cumulative values.
            val rawChange = latest.change.ifBlank {
                navHistory
                    .takeIf { it.size >= 2 }
                    ?.let { history ->
                        formatPercentReturn(
                            current = history.last().cumulative,
                            base = history[history.lastIndex - 1].cumulative
                        )
                    }
                    .orEmpty()
            }
            // "-" is excluded here because isValidPercentText accepts it.
            val realtimeChange = endpointQuote?.change?.takeIf { it.isValidPercentText() && it != "-" && it != "--" }
            WatchFundQuote(
                code = code,
                name = endpointQuote?.name?.ifBlank { fallbackName.ifBlank { code } } ?: fallbackName.ifBlank { code },
                nav = String.format(Locale.CHINA, "%.4f", latest.nav),
                date = if (realtimeChange != null) {
                    endpointQuote?.date?.formatShortDate().orEmpty().ifBlank { latest.date.formatShortDate() }
                } else {
                    latest.date.formatShortDate()
                },
                dailyChange = if (realtimeChange != null) realtimeChange else rawChange.ifBlank { "-" },
                dailyChangeSource = if (realtimeChange != null) WatchFundChangeSource.MARKET else WatchFundChangeSource.NAV,
                premiumRate = endpointQuote?.price
                    ?.takeIf { it > 0.0 }
                    ?.let { formatPercentReturn(it, latest.nav) }
                    ?: "-",
                returns = PeriodReturnSet(
                    week = navHistory.fundPeriodReturn(days = 7),
                    month = navHistory.fundPeriodReturn(months = 1),
                    threeMonth = navHistory.fundPeriodReturn(months = 3),
                    sixMonth = navHistory.fundPeriodReturn(months = 6),
                    year = navHistory.fundPeriodReturn(years = 1),
                    threeYear = navHistory.fundPeriodReturn(years = 3),
                    sinceStart = if (navHistory.size > 1) {
                        // Uses the first point of the fetched history, so it is the return since
                        // the start of that history.
                        formatPercentReturn(latest.cumulative, navHistory.first().cumulative)
                    } else {
                        "-"
                    }
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            WatchFundQuote(
                code = code,
                name = fallbackName.ifBlank { code }
            )
        }
    }

    /**
     * Fetches the realtime quote, the daily klines and today's trend one after the other, and a
     * failure in any of them leaves only that part empty. Realtime values take precedence, and the
     * kline data fills in whatever is missing.
     */
    suspend fun fetchWatchStockQuote(code: String, secid: String, fallbackName: String): WatchStockQuote =
        withContext(Dispatchers.IO) {
            val realtime = try { fetchStockLatestQuote(secid) } catch (e: Exception) { null }
            val points = try { fetchStockKline(secid) } catch (e: Exception) { emptyList() }
            val trendPoints = try { fetchStockTrend(secid) } catch (e: Exception) { emptyList() }
            try {
                // Only when both klines and the realtime quote are missing does the result carry
                // just code, name and id.
                if (points.isEmpty() && realtime == null) return@withContext WatchStockQuote(
                    code = code,
                    name = fallbackName.ifBlank { code },
                    secid = secid
                )
                val latest = points.lastOrNull()
                val earliest = points.firstOrNull()
                val periodReturnSet = if (points.isNotEmpty() && latest != null && earliest != null) {
                    PeriodReturnSet(
                        week = points.periodReturn(days = 7),
                        month = points.periodReturn(months = 1),
                        threeMonth = points.periodReturn(months = 3),
                        sixMonth = points.periodReturn(months = 6),
                        year = points.periodReturn(years = 1),
                        threeYear = points.periodReturn(years = 3),
                        sinceStart = if (points.size > 1 && points.isLikelyFullStockHistory()) {
                            formatPercentReturn(latest.close, earliest.close)
                        } else {
                            "-"
                        }
                    )
                } else {
                    PeriodReturnSet()
                }
                WatchStockQuote(
                    code = code,
                    name = realtime?.name.orEmpty().ifBlank { latest?.name.orEmpty() }.ifBlank { fallbackName.ifBlank { code } },
                    secid = secid,
                    price = realtime?.price ?: latest?.let { formatPlainNumber(it.close) } ?: "--",
                    date = realtime?.date.orEmpty().ifBlank { latest?.date?.formatShortDate().orEmpty() },
                    dailyChange = realtime?.change
                        ?: latest?.let { formatPercentReturn(it.close, it.preClose) }
                        ?: "-",
                    returns = periodReturnSet,
                    trend = trendPoints,
                    isPositive = realtime?.isPositive ?: latest?.let { it.close >= it.preClose } ?: true
                )
            } catch (e: Exception) {
                e.printStackTrace()
                WatchStockQuote(
                    code = code,
                    name = fallbackName.ifBlank { code },
                    secid = secid
                )
            }
        }

    /**
     * After removing all whitespace the keyword must be 1 to 80 characters. Text without CJK must
     * not mix digits and letters, and must be 1 to 6 digits or 2 to 20 letters. For example,
     * "51030" and "abc" pass, while "abc1", "a" and "1234567" do not.
     */
    fun isValidFundSearchKeyword(keyword: String): Boolean {
        val trimmed = keyword.trim().replace(Regex("\\s+"), "")
        if (trimmed.isEmpty() || trimmed.length > 80) return false

        val containsChinese = trimmed.any { char -> char.isCjk() }
        if (!containsChinese) {
            val containsDigit = trimmed.any { it.isDigit() }
            val containsLetter = trimmed.any { it.isLetter() }
            if (containsDigit && containsLetter) return false
        }

        val validFundCode = Regex("\\d{1,6}").matches(trimmed)
        val validLetters = Regex("[A-Za-z]{2,20}").matches(trimmed)
        return validFundCode || validLetters || containsChinese
    }


    /**
     * Parses the JSON returned for a screenshot import. JSONObject throws when the text, even
     * after extractJsonText, is not a JSON object. Items without both code and name are dropped,
     * and missing numeric fields read as 0.0.
     */
    fun parseAiScreenshotImportItems(body: String): List<AiScreenshotImportItem> {
        val jsonPart = extractJsonText(body) ?: body
        val root = JSONObject(jsonPart)
        val items = root.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            // optString falls back only when a key is absent, so a present "c" wins over the
            // longer keys even when it is empty.
            val rawCode = item.optString("c", item.optString("fund_code", item.optString("code", ""))).trim()
            val rawName = item.optString("n", item.optString("fund_name", item.optString("name", ""))).trim()
            if (rawCode.isBlank() && rawName.isBlank()) return@mapNotNull null
            // A standalone six-digit fund code, not part of a longer number
            val code = Regex("""(?<![\d.,])\d{6}(?![\d.,])""").find(rawCode)?.value.orEmpty()
            AiScreenshotImportItem(
                code = code,
                name = rawName,
                amount = item.optDoubleFlexible("a", "holding_amount", "amount", "持有金额"),
                profit = item.optDoubleFlexible("p", "holding_profit", "profit", "持有收益"),
                rate = item.optDoubleFlexible("r", "holding_rate", "rate", "持有收益率", "收益率"),
                cost = item.optDoubleFlexible("t", "holding_cost", "cost", "持仓成本", "成本价"),
                confidence = item.optDoubleFlexible("confidence"),
                warning = item.optString("warning", ""),
                source = item.optString("source", "AI").ifBlank { "AI" }
            )
        }
    }

    /**
     * Switches to the IO dispatcher and delegates to searchFundsCached.
     */
    suspend fun searchFunds(keyword: String): List<FundSearchResult> = withContext(Dispatchers.IO) {
        searchFundsCached(keyword)
    }

    // Strips markdown code fences and returns the outermost {...} block, if any
    private fun extractJsonText(body: String): String? {
        val withoutJsonFence = Regex("```json\\s*").replace(body, "")
        val cleaned = Regex("```\\s*").replace(withoutJsonFence, "").trim()
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        // Needs a "}" after the first "{"; otherwise null, and the caller then parses the whole
        // body.
        return if (start >= 0 && end > start) {
            cleaned.substring(start, end + 1)
        } else {
            null
        }
    }

    /**
     * date is zero-padded "yyyy-MM-dd" text after normalizeDateText. Every return calculation uses
     * cumulative, not nav, and change is preformatted percent text.
     */
    data class FundNavPoint(
        val date: String,
        val nav: Double,
        val cumulative: Double,
        val change: String = "-"
    )

    /**
     * Defaults match the placeholders used elsewhere: "--" for a missing price and "-" for a
     * missing change.
     */
    data class StockLatestQuote(
        val name: String = "",
        val price: String = "--",
        val change: String = "-",
        val date: String = "",
        val isPositive: Boolean = true
    )

    /**
     * preClose is the close of the row before, or the row's own close for the first row in
     * parseStockKlinePoints.
     */
    data class StockKlinePoint(
        val date: String,
        val close: Double,
        val preClose: Double,
        val name: String = ""
    )

    /**
     * price is the raw exchange price. fetchWatchFundQuote compares it with the NAV to get the
     * premium.
     */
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
        /**
         * An exact code match is worth 120. The candidate name containing the holding's name adds
         * 80, the reverse adds 50, and a US-group id or market adds 20 and 10. For example, a
         * matching code and identical names give 120 + 80 + 50 = 250.
         */
        fun scoreFor(stock: FundTopStockHolding): Int {
            val stockCode = stock.code.trim().uppercase(Locale.US)
            val actualCode = code.trim().uppercase(Locale.US).substringBefore(".")
            val actualQuote = quoteId.trim().uppercase(Locale.US).substringAfter(".", quoteId.trim().uppercase(Locale.US))
            var score = 0
            if (stockCode.isNotBlank() && (actualCode == stockCode || actualQuote == stockCode)) score += 120
            if (stock.name.isNotBlank() && name.contains(stock.name, ignoreCase = true)) score += 80
            if (stock.name.isNotBlank() && stock.name.contains(name, ignoreCase = true)) score += 50
            if (secid.startsWith("105.") || secid.startsWith("106.") || secid.startsWith("107.")) score += 20
            if (market in listOf("105", "106", "107")) score += 10
            return score
        }
    }
}
