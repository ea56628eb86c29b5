package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.data.api.ApiClient
import com.example.fundtracker.model.FundEstimate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FundRepository(
    private val apiClient: ApiClient
) {

    private fun fetchBatchStockLatestChanges(secids: List<String>): Map<String, String> {
        if (secids.isEmpty()) return emptyMap()
        // Any failure here, whether network or JSON, gives an empty map rather than an exception.
        return runCatching {
            // Duplicate secids are removed before the ids are joined into one request.
            val url = ApiCatalog.marketIndices(secids.distinct().joinToString(","))
            val body = apiClient.getText(url) { payload -> payload.containsDiffField() }?.body ?: return@runCatching emptyMap()
            val diff = JSONObject(body).optJSONObject("data")?.optJSONArray("diff") ?: return@runCatching emptyMap()
            buildMap {
                for (index in 0 until diff.length()) {
                    val item = diff.optJSONObject(index) ?: continue
                    val code = item.optFirstString("f12", "code")
                    val market = item.optFirstString("f13", "market")
                    val change = formatMarketQuotePercent(item.optFirstString("f3", "changePercent"))
                    if (code.isNotBlank() && market.isNotBlank() && change.isNotBlank() && change != "--") {
                        // Keys have the form "market.code", for example "1.000001". Rows with a
                        // blank code, a blank market or a "--" change are left out.
                        put("$market.$code", change)
                    }
                }
            }
        }.getOrDefault(emptyMap())
    }

    internal suspend fun fetchFundNavPoints(code: String): List<FundNavPoint> = withContext(Dispatchers.IO) {
        val paged = fetchPagedFundNavPoints(code)
        // The paged source wins whenever it yields any points. The other endpoints are tried in
        // order only after it, and the first one that parses to a non-empty list is returned.
        if (paged.isNotEmpty()) return@withContext paged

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

    private suspend fun fetchFundPremiumRate(code: String, latestNav: Double): Double? = withContext(Dispatchers.IO) {
        runCatching {
            val body = apiClient.getText(ApiCatalog.fundPremiumRate(code)) { payload ->
                payload.contains("\"PREMIUM_RT\"") || payload.contains("\"premium_rt\"")
            }?.body ?: return@withContext null
            // The raw text is searched first, and the uppercase key before the lowercase one. The
            // pattern takes only plain decimals such as -1.25, not exponents. Parsing the "data"
            // object is the fallback when neither pattern matches.
            val premiumRate = Regex("\"PREMIUM_RT\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)")
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?.toDoubleOrNull()
                ?: Regex("\"premium_rt\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)")
                    .find(body)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toDoubleOrNull()
            if (premiumRate != null) return@runCatching premiumRate

            val data = JSONObject(body).optJSONObject("data") ?: return@runCatching null
            data.optDoubleValue("premium_rt", "premiumRate", "PREMIUM_RT")
        }.getOrNull()
    }

    internal suspend fun fetchFundYearReturn(code: String): String {
        // A blank code skips the network entirely. Any failure below it also ends as "-".
        if (code.isBlank()) return "-"
        return runCatching {
            fetchFundNavPoints(code).fundPeriodReturn(years = 1)
        }.getOrDefault("-")
    }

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
            // A blank DWJZ means there is no usable value, so the result is null. JZZZL fills both
            // change fields, and the NAV date stands in as the realtime time.
            if (netValue.isBlank()) return@runCatching null
            FundEstimate(
                code = code,
                name = latest.optFirstString("SHORTNAME", "NAME", "name", "fundname", "FundName", "FNAME", "GXNAME"),
                netValue = netValue,
                navDate = navDate,
                estimatedChangePercent = formatFundPercent(latest.optString("JZZZL", "")),
                realtimeTime = navDate,
                daySalesChange = formatFundPercent(latest.optString("JZZZL", ""))
            )
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    private suspend fun fetchListedFundMarketQuote(code: String): ListedFundMarketQuote? = withContext(Dispatchers.IO) {
        val secids = listedFundSecidCandidates(code)
        // When the code yields no candidate secids, no request is made.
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
            // The first row with a positive price and a real change percent is returned. The row's
            // code falls back to the requested code when it is blank.
            for (index in 0 until diff.length()) {
                val item = diff.optJSONObject(index) ?: continue
                val price = item.optDoubleValue("f2", "price") ?: continue
                if (price <= 0.0) continue
                val changePercent = formatMarketQuotePercent(item.optFirstString("f3", "changePercent"))
                if (changePercent.isBlank() || changePercent == "--") continue
                val itemCode = item.optFirstString("f12", "code").ifBlank { code }
                val name = item.optFirstString("f14", "name")
                val displayTime = formatQuoteDate(item.optFirstString("f124", "timestamp"))
                return@withContext ListedFundMarketQuote(
                    code = itemCode,
                    name = name,
                    price = price,
                    changePercent = changePercent,
                    displayTime = displayTime
                )
            }
            null
        }.getOrNull()
    }

    private suspend fun fetchPagedFundNavPoints(code: String): List<FundNavPoint> = withContext(Dispatchers.IO) {
        buildList {
            val byDate = linkedMapOf<String, FundNavPoint>()
            // Fetches up to 8 pages of 20 rows, so at most 160 points. It stops early on a failed
            // request, an empty parse or a short page, because a page with fewer than 20 rows is
            // taken as the last one.
            for (page in 1..8) {
                val raw = apiClient.getText(ApiCatalog.fundHistoryPage(code, page, 20)) { payload ->
                    payload.contains("\"LSJZList\"") ||
                        payload.contains("\"Datas\"") ||
                        payload.contains("\"netWorthData\"")
                }?.body ?: break
                val parsed = parseFundNavPoints(raw)
                if (parsed.isEmpty()) break
                // Rows are keyed by date, so a date repeated on a later page replaces the earlier
                // point and no date appears twice.
                parsed.forEach { byDate[it.date] = it }
                if (parsed.size < 20) break
            }
            // Newest first. A blank date sorts as "0000-00-00", which puts it after every real
            // date.
            addAll(byDate.values.sortedByDescending { point -> point.date.ifBlank { "0000-00-00" } })
        }
    }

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

    private suspend fun fetchStockKline(secid: String): List<Float>? = withContext(Dispatchers.IO) {
        runCatching {
            val body = apiClient.getText(ApiCatalog.stockKline(secid)) { payload ->
                payload.contains("\"klines\"")
            }?.body ?: return@withContext null
            val json = JSONObject(body)
            val klines = json.optJSONObject("data")?.optJSONArray("klines") ?: return@withContext null
            val closes = mutableListOf<Float>()
            for (index in 0 until klines.length()) {
                // The third comma-separated field is read as the close, and the result keeps only
                // the last 25 closes.
                val parts = klines.optString(index).split(",")
                if (parts.size > 2) {
                    parts[2].toFloatOrNull()?.let { closes.add(it) }
                }
            }
            closes.takeLast(25)
        }.getOrNull()
    }

    private suspend fun fetchStockLatestQuote(secid: String): Pair<String, String>? = withContext(Dispatchers.IO) {
        runCatching {
            val body = apiClient.getText(ApiCatalog.marketIndices(secid)) { payload ->
                payload.containsDiffField()
            }?.body ?: return@withContext null
            val item = JSONObject(body)
                .optJSONObject("data")
                ?.optJSONArray("diff")
                ?.optJSONObject(0)
                ?: return@withContext null
            // Only the first diff row is read. The price is passed through as a raw string, while
            // the change percent is formatted.
            item.optFirstString("f2", "price") to formatMarketQuotePercent(item.optFirstString("f3", "changePercent"))
        }.getOrNull()
    }

    internal suspend fun fetchStockTrend(secid: String): List<Float> = withContext(Dispatchers.IO) {
        runCatching {
            val body = apiClient.getText(ApiCatalog.stockTrend(secid)) { payload ->
                payload.contains("\"trends\"")
            }?.body ?: return@withContext emptyList()
            val json = JSONObject(body)
            val trends = json.optJSONObject("data")?.optJSONArray("trends") ?: return@withContext emptyList()
            // Only points stamped with today's date in the device's time zone are kept, so a
            // non-trading day or the time before the first tick gives an empty list.
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val prices = mutableListOf<Float>()
            for (index in 0 until trends.length()) {
                val parts = trends.optString(index).split(",")
                // The second comma-separated field is the price. Lines that are too short or don't
                // parse as a number are skipped.
                if (parts.size >= 2 && parts[0].startsWith(todayStr)) {
                    parts[1].toFloatOrNull()?.let { prices.add(it) }
                }
            }
            prices
        }.getOrDefault(emptyList())
    }
}
