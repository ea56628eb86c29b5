package com.example.fundtracker

import com.example.fundtracker.data.api.ApiClient
import com.example.fundtracker.model.FundEstimate
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.model.NewsItem
import com.example.fundtracker.model.RankingItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FundRepository {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val apiClient = ApiClient(client)

    private val searchCache = mutableMapOf<String, Pair<FundSearchItem, Long>>()
    private val estimateCache = mutableMapOf<String, Pair<FundEstimate, Long>>()
    private val fundPerformanceCache = mutableMapOf<String, Pair<FundPerformanceSnapshot, Long>>()
    private val fundPortfolioCache = mutableMapOf<String, Pair<FundPortfolioOverview, Long>>()
    private val watchSearchYearCache = mutableMapOf<String, Pair<Double?, Long>>()
    private val topStockSecidCache = mutableMapOf<String, Pair<String, Long>>()

    private val CACHE_DURATION = 300_000
    /**
     * 24 * 60 * 60 * 1000 = 86_400_000 ms, one day. The L suffix keeps the product a Long.
     */
    private val YEAR_RETURN_CACHE_DURATION = 24 * 60 * 60 * 1000L

    private val MIN_RELAXED_FUND_MATCH_SCORE = 72
    private val RELAXED_FUND_MATCH_SCORE_GAP = 24

    private val RELAXED_FUND_WEAK_WORDS = listOf(
        "\u5e02\u503c\u52a0\u6743", "\u5f00\u653e\u5f0f",
        "\u5951\u7ea6\u578b\u5f00\u653e\u5f0f", "\u5951\u7ea6\u578b", "\u53d1\u8d77\u5f0f", "\u7cbe\u9009",
        "\u4f18\u9009", "\u4e3b\u9898", "\u7b56\u7565", "\u7075\u6d3b\u914d\u7f6e", "\u589e\u5f3a",
        "\u91cf\u5316", "\u4ef7\u503c", "\u6210\u957f", "\u884c\u4e1a", "\u914d\u7f6e", "\u7cbe\u9009",
        "\u4f18\u4eab", "\u4f18\u9009", "\u4eba\u6c11\u5e01", "\u7f8e\u5143", "\u6e2f\u5e01", "\u57fa\u91d1",
        "\u8bc1\u5238\u6295\u8d44\u57fa\u91d1", "\u8bc1\u5238", "\u6295\u8d44"
    )

    private val RELAXED_FUND_STRONG_WORDS = listOf(
        "qdii", "lof", "etf", "\u8054\u63a5", "fof", "\u8d27\u5e01",
        "\u503a\u5238", "\u6307\u6570", "\u80a1\u7968", "\u6df7\u5408", "\u9ec4\u91d1", "\u5546\u54c1"
    )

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

    private suspend fun attachRankingTrends(
        items: List<RankingItem>
    ): List<RankingItem> = coroutineScope {
        // Trends load concurrently, one coroutine per item, and awaitAll keeps the input order. If
        // one load throws, coroutineScope cancels the others and the exception propagates.
        items.map { item ->
            async {
                item.copy(trend = loadRankingTrend(item.code).orEmpty())
            }
        }.awaitAll()
    }

    private fun String.asDashDash(): String {
        return if (this == "-" || this.isBlank()) "--" else this
    }

    private fun enrichTopStockLatestChanges(
        items: List<FundTopStockHolding>
    ): List<FundTopStockHolding> {
        val missingItems = items.filter { it.latestChange.isBlank() || it.latestChange == "--" || it.latestChange == "-" }
        if (missingItems.isEmpty()) return items

        val codeToSecid = missingItems.mapNotNull { item ->
            val secid = resolveTopStockSecid(item)
            // The key is the code, falling back to the name. Items whose key or secid is blank are
            // dropped, and when two items share a key, toMap keeps the last one.
            if (item.code.ifBlank { item.name }.isBlank() || secid.isBlank()) null else item.code.ifBlank { item.name } to secid
        }.toMap()

        if (codeToSecid.isEmpty()) return items

        // All missing secids go out in one batch request rather than one request per holding.
        val latestMap = fetchBatchStockLatestChanges(codeToSecid.values.toList())
        return items.map { item ->
            val key = item.code.ifBlank { item.name }
            val secid = codeToSecid[key]
            val latestChange = secid?.let { latestMap[it] }.orEmpty()
            // Holdings with no fresh value keep their original latestChange, so the list keeps its
            // size and order.
            if (latestChange.isBlank()) item else item.copy(latestChange = latestChange)
        }
    }

    private fun estimateCacheKey(fundCode: String, enableFundEstimation: Boolean): String {
        // Estimate and nav results for one fund are cached apart, e.g. "000001:estimate" and
        // "000001:nav".
        return "$fundCode:${if (enableFundEstimation) "estimate" else "nav"}"
    }

    private fun cachedEstimate(cacheKey: String): FundEstimate? {
        val cached = estimateCache[cacheKey] ?: return null
        // An entry is valid for CACHE_DURATION (300_000 ms, 5 minutes) after its stored timestamp.
        // Stale entries are ignored but not removed.
        return cached.first.takeIf { System.currentTimeMillis() - cached.second < CACHE_DURATION }
    }

    private fun String.extractHtmlRows(): List<List<String>> {
        val rowRegex = Regex("<tr[^>]*>(.*?)</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val cellRegex = Regex("<t[dh][^>]*>(.*?)</t[dh]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        // Blank cells are dropped, so a value's index in a row is not always its column index.
        // Rows with no non-blank cell are left out.
        return rowRegex.findAll(this).mapNotNull { rowMatch ->
            cellRegex.findAll(rowMatch.groupValues[1])
                .map { it.groupValues[1].cleanHtmlText() }
                .filter { it.isNotBlank() }
                .toList()
                .takeIf { it.isNotEmpty() }
        }.toList()
    }

    private fun extractLatestDate(body: String): String {
        val regex = Regex("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}")
        return regex.findAll(body)
            .map { it.value.replace("/", "-") }
            .map { it.normalizeDateText() }
            .filter { it.isNotBlank() }
            .firstOrNull()
            .orEmpty()
    }

    private fun String.extractLabelPercent(label: String): String {
        val cleaned = this.cleanHtmlText()
        // The label is spliced in as a regex, not a literal. Up to 12 characters that are not a
        // sign or digit may separate it from the number, e.g. "Label: +1.23%" yields "+1.23%". No
        // match gives "--".
        val pattern = Regex(label + "[^+\\-\\d]{0,12}([+\\-]?\\d+(?:\\.\\d+)?%)")
        val match = pattern.find(cleaned)
        return match?.groupValues?.getOrNull(1)?.toPercentTextOrNull() ?: "--"
    }

    private fun String.cleanHtmlText(): String {
        // Tags become a space rather than nothing, so text from adjacent cells doesn't run
        // together before whitespace is collapsed.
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
     * Depth-first walk. An object that converts to a point is added and its children are still
     * searched. Duplicates are kept.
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

                // Only objects with both a plausible title and a non-blank link become news items.
                // Children are searched either way.
                if (title.looksLikeNewsTitle() && link.isNotBlank()) {
                    val (time, rawTime) = node.optNewsPublicationTime()
                    val source = node.optFirstString("mediaName", "MediaName", "source", "Source")
                        .ifBlank { sourceName }

                    result += NewsItem(
                        id = "$sourceName:${link.substringBefore("?").hashCode()}:${title.hashCode()}",
                        title = title,
                        digest = node.optFirstString("summary", "Summary", "digest", "Digest").cleanHtmlText(),
                        source = source,
                        sourceName = sourceName,
                        time = rawTime.toNewsTimeText().ifBlank { time },
                        rawTime = rawTime,
                        url = link.toAbsoluteNewsUrl(sourceUrl),
                        isImportant = title.isImportantNews(sourceName)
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

    // Tries the raw text, then the part after "=" (a script assignment), then the part inside "(...)" (JSONP).
    private fun String.extractJsonObject(): JSONObject? {
        val trimmed = this.trim()
        // With no "=", substringAfter returns the whole trimmed text, so this candidate falls back
        // to the raw input.
        val body = trimmed.substringAfter("=", trimmed)
        val candidates = listOf(
            trimmed,
            body.substringBeforeLast(";").trim(),
            trimmed.substringAfter("(", trimmed).substringBeforeLast(")").trim()
        )

        return candidates.firstNotNullOfOrNull { candidate ->
            try {
                if (candidate.startsWith("{")) JSONObject(candidate) else null
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun daytimeMarketStatus(
        dayOfWeek: Int, minute: Int, am0: Int, am1: Int, pm0: Int, pm1: Int
    ): String {
        // Weekends return the closed status whatever the minute.
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) return "\u4f11\u5e02"
        // Ranges are half-open. With am1 = 690 and pm0 = 780, minute 690 falls in the midday
        // branch and 780 in the afternoon one.
        return when {
            minute in am0 until am1 -> "\u5f00\u76d8"
            minute in pm0 until pm1 -> "\u5f00\u76d8"
            minute in am1 until pm0 -> "\u5348\u4f11"
            else -> "\u4f11\u5e02"
        }
    }
}
