package com.example.fundtracker

import com.example.fundtracker.model.FundAssetDistribution
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEstimate
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.model.NewsItem
import com.example.fundtracker.model.RankingItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

// This file is one part of the FundRepository class. It shows the code that parses
// fund net values, market indices, rankings, news and stock K-line and holding data
// from JSON and HTML responses, and the helpers those parsers use.
// Used here, declared in other parts:
//   private fun String.asDashDash(): String
//   private fun collectFundNavPoints(value: Any?, result: MutableList<FundNavPoint>)
//   private fun collectNewsObjects(value: Any?, sourceName: String, sourceUrl: String, results: MutableList<NewsItem>)
//   private fun collectTopStockHoldings(value: Any?, result: MutableList<FundTopStockHolding>)
//   private fun String.extractHtmlRows(): List<List<String>>
//   internal fun String.extractJsonObject(): JSONObject?
//   private fun formatFundPercent(raw: String): String
//   private fun formatMarketRankingPercent(raw: String): String
//   internal fun formatPercentReturn(current: Double, base: Double): String
//   private fun FundAssetDistribution.hasAnyValue(): Boolean
//   private fun String.isLikelyStockName(): Boolean
//   private fun normalizeStockSecid(code: String, quoteId: String, market: String): String
//   internal fun JSONObject.optDoubleValue(vararg names: String): Double?
//   internal fun JSONObject.optFirstString(vararg names: String): String
//   private fun JSONObject.optPercentField(vararg names: String): String
//   private fun String.takeStockCode(): String
//   private fun String.toPercentTextOrNull(): String?
//   private fun tradingStatus(secid: String): String
//   class FundNavPoint
//   class StockKlinePoint
class FundRepository {
    private val RELAXED_FUND_COMPANY_ALIASES = listOf(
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

    private fun List<StockKlinePoint>.periodReturn(
        days: Int = 0,
        months: Int = 0,
        years: Int = 0
    ): String {
        // Fewer than two points, an unparseable date or a history that does not reach back to the
        // anchor all yield "-" rather than a partial-period return.
        if (size < 2) return "-"
        val latest = last()
        val anchorTime = Calendar.getInstance(Locale.CHINA).apply {
            time = latest.date.parseKlineDate() ?: return "-"
            // Offsets are applied days, then months, then years, each from the latest point's
            // date.
            if (days > 0) add(Calendar.DAY_OF_YEAR, -days)
            if (months > 0) add(Calendar.MONTH, -months)
            if (years > 0) add(Calendar.YEAR, -years)
        }.time
        val oldestDate = first().date.parseKlineDate() ?: return "-"
        // Early exit: if even the oldest point is after the anchor, no base point can exist, so
        // the per-point date parsing below is skipped.
        if (oldestDate.after(anchorTime)) return "-"
        // Latest point that is not after the anchor date.
        val base = lastOrNull { point ->
            point.date.parseKlineDate()?.let { !it.after(anchorTime) } == true
        } ?: return "-"
        return formatPercentReturn(latest.close, base.close)
    }

    private fun String.parseKlineDate(): Date? {
        return try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. It is lenient
            // and parses from the start of the string, so trailing text after the date is ignored.
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(this)
        } catch (e: Exception) {
            null
        }
    }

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
        // If none of the known lists produced points, the whole object is searched instead.
        if (points.isEmpty()) {
            collectFundNavPoints(json, points)
        }

        return points
            .distinctBy { it.date }
            .sortedBy { it.date }
    }

    private fun parseRealtimeEstimateBody(body: String, fallbackCode: String): FundEstimate? {
        val json = body.extractJsonObject() ?: return null
        // The first element of a Datas array wins; otherwise the first of the listed containers
        // present, else the root object.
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
        // Needs at least an estimate or a net value; a code and name alone are not enough.
        if (estimate.isBlank() && nav.isBlank()) return null

        return FundEstimate(
            code = code,
            name = name,
            nav = nav,
            navDate = navDate,
            estimate = estimate,
            estimateChange = estimateChange,
            estimateTime = estimateTime,
            dailyChange = estimateChange
        )
    }

    private fun parseAssetDistributionFromJson(value: Any?): FundAssetDistribution? {
        when (value) {
            is JSONObject -> {
                val direct = FundAssetDistribution(
                    value.optPercentField("GP", "STOCK", "Stock", "stock", "GPZB", "stockRatio"),
                    value.optPercentField("XJ", "CASH", "Cash", "cash", "XJZB", "cashRatio"),
                    value.optPercentField("JJ", "FUND", "Fund", "fund", "JJZB", "fundRatio"),
                    value.optPercentField("QT", "OTHER", "Other", "other", "QTZB", "otherRatio")
                )
                // Fields on this object take priority over anything nested inside it.
                if (direct.hasAnyValue()) return direct

                // Depth-first: returns the first nested object or array element that has any
                // non-empty field.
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

    private fun String.parseNewsDate(pattern: String, zone: TimeZone): Long {
        return try {
            SimpleDateFormat(pattern, Locale.CHINA).apply {
                timeZone = zone
                // Strict parsing, so out-of-range fields fail instead of rolling over. Any failure
                // or null result gives 0L.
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

    internal fun parseRankingItems(body: String, market: String, type: String): List<RankingItem> {
        // Unlike the parsers that use extractJsonObject, a body that is not a JSON object throws
        // here.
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
            val positive = change.startsWith("+") || change == "-"
            val secid = rankingSecid(market, type, code, rawMarket)
            // Rows without a code or name are dropped, but their secid is still computed.
            if (code.isNotEmpty() && name.isNotEmpty()) {
                result.add(RankingItem(code = code, name = name, price = price, change = change, positive = positive, secid = secid))
            }
        }

        return result
    }

    internal fun rankingFsTypes(market: String, type: String): List<String> {
        // Sector rankings return several filters, one per request; other types return one
        // comma-joined filter.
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

    private fun rankingSecid(market: String, type: String, code: String, rawMarket: String): String {
        // A market id supplied by the row always wins and produces "market.code".
        if (rawMarket.isNotBlank()) return "$rawMarket.$code"
        if (type == "sector") {
            val prefix = when (market) {
                "沪深京" -> "90"
                "美股" -> "105"
                "港股" -> "128"
                else -> "90"
            }
            // A blank sector code gives an empty secid instead of a bare prefix.
            return if (code.isBlank()) "" else "$prefix.$code"
        }
        return normalizeStockSecid(code, "", rawMarket)
    }

    // Swaps a leading alias for its counterpart (and back) to build alternative company names.
    private fun String.relaxedFundCompanyAliasVariants(): List<String> {
        val variants = mutableListOf<String>()
        // Each pair is listed in both directions, so one match can add the same variant twice;
        // distinct() removes the repeat.
        for ((alias, replacement) in RELAXED_FUND_COMPANY_ALIASES) {
            val aliasLower = alias.lowercase(Locale.CHINA)
            val replacementLower = replacement.lowercase(Locale.CHINA)
            // Aliases are lowercased before comparing, so the receiver is expected to be
            // lowercased already.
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
                // A later row with the same secid replaces an earlier one.
                quotesBySecid["$market.$code"] = item
            }
        }

        return enabledConfigs.mapNotNull { config ->
            val secid = FundDatabase.migrateIndexSecid(config.secid)
            val item = quotesBySecid[secid] ?: return@mapNotNull null
            // An index without a price or percent is dropped; a missing change counts as 0.0 and
            // prints as "+0.00".
            val current = item.optDoubleValue("f2", "price") ?: return@mapNotNull null
            val change = item.optDoubleValue("f4", "change") ?: 0.0
            val percent = item.optDoubleValue("f3", "changePercent") ?: return@mapNotNull null
            IndexData(
                code = secid,
                name = item.optFirstString("f14", "name").ifBlank { config.name },
                points = String.format(Locale.CHINA, "%.2f", current),
                change = String.format(Locale.CHINA, if (change >= 0) "+%.2f" else "%.2f", change),
                percent = String.format(Locale.CHINA, "%.2f%%", percent),
                positive = percent >= 0,
                tradingStatus = tradingStatus(secid)
            )
        }
    }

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
                // A row with an unparseable close is skipped without updating previousClose, so
                // the next row compares against the last valid close.
                val close = fields[2].toDoubleOrNull() ?: continue
                // The first point has no earlier close, so its own close stands in as the previous
                // close.
                points.add(StockKlinePoint(date, close, previousClose ?: close, name))
                previousClose = close
            }
        }

        return points
    }

    internal fun parseTopStockHoldings(body: String): List<FundTopStockHolding> {
        if (body.isBlank()) return emptyList()

        val parsed = body.extractJsonObject()?.let { json ->
            buildList<FundTopStockHolding> {
                collectTopStockHoldings(json, this)
            }
        }.orEmpty()

        val htmlFallback = parseTopStockHoldingsFromHtml(body)
        // JSON results come before HTML ones, so on duplicates the JSON entry is kept. Rows are
        // deduplicated by code, or by name when the code is blank, and capped at 10.
        return (parsed + htmlFallback)
            .filter { it.name.orEmpty().isNotBlank() }
            .distinctBy { it.code.orEmpty().ifBlank { it.name } }
            .take(10)
    }

    private fun parseTopStockHoldingsFromHtml(body: String): List<FundTopStockHolding> {
        val rows = body.extractHtmlRows()
        val result = mutableListOf<FundTopStockHolding>()

        for (row in rows) {
            val codeIndex = row.indexOfFirst { it.takeStockCode().isNotBlank() }
            if (codeIndex < 0) continue
            val code = row[codeIndex].takeStockCode()
            // The cell after the code is the name unless it is blank or holds a percent; otherwise
            // the first cell that looks like a stock name is used.
            val name = row.getOrNull(codeIndex + 1)?.takeIf { text ->
                !text.contains("%") && text.isNotBlank()
            } ?: row.firstOrNull { field -> field.isLikelyStockName() } ?: continue
            val percentFields = row.mapNotNull { field ->
                field.toPercentTextOrNull()
            }
            // The first percent cell is the holding ratio and the second is the profit. Rows with
            // no percent are skipped, and a missing profit becomes "--".
            val ratio = percentFields.firstOrNull() ?: continue
            val profit = percentFields.getOrNull(1)?.let { text ->
                text.asDashDash()
            } ?: "--"
            result.add(
                FundTopStockHolding(
                    code = code,
                    name = name,
                    ratio = ratio,
                    profitRatio = profit
                )
            )
        }

        return result
    }
}
