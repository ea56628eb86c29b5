package com.example.fundtracker

import com.example.fundtracker.model.PeriodReturnSet
import com.example.fundtracker.model.WatchFundChangeSource
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FundRepository {

    suspend fun fetchRankings(
        market: String,
        type: String,
        sort: String
    ): Result<List<FundRankingItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val html = requestText(desktopRankUrl(market, type, sort)) {
                header("Referer", "https://fund.eastmoney.com/data/")
            }
            parseRankings(html, market)
        }
    }

    suspend fun fetchWatchFundQuote(code: String, fallbackName: String): WatchFundQuote = withContext(Dispatchers.IO) {
        try {
            val navHistory = fetchFundNavPoints(code)
            // With no NAV history, the endpoint is never queried and only the code and name are
            // filled in.
            val latest = navHistory.lastOrNull() ?: return@withContext WatchFundQuote(
                code = code,
                name = fallbackName.ifBlank { code }
            )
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
            // Only a usable market change counts; a "-" or "--" placeholder leaves the NAV-based
            // change in place and marks the source as NAV.
            val realtimeChange = endpointQuote?.change?.takeIf { it.isValidPercentText() && it != "-" && it != "--" }
            WatchFundQuote(
                code = code,
                name = endpointQuote?.name?.ifBlank { fallbackName.ifBlank { code } } ?: fallbackName.ifBlank { code },
                nav = String.format(Locale.CHINA, "%.4f", latest.nav),
                navDate = if (realtimeChange != null) {
                    // The date follows the change: the market date is shown only when the market
                    // change is used, and falls back to the NAV date if that date is blank.
                    endpointQuote?.date?.formatShortDate().orEmpty().ifBlank { latest.date.formatShortDate() }
                } else {
                    latest.date.formatShortDate()
                },
                navChange = if (realtimeChange != null) realtimeChange else rawChange.ifBlank { "-" },
                navChangeSource = if (realtimeChange != null) WatchFundChangeSource.MARKET else WatchFundChangeSource.NAV,
                holdingPnl = endpointQuote?.price
                    ?.takeIf { it > 0.0 }
                    ?.let { formatPercentReturn(it, latest.nav) }
                    ?: "-",
                periodReturnSet = PeriodReturnSet(
                    weekly = navHistory.fundPeriodReturn(days = 7),
                    monthly = navHistory.fundPeriodReturn(months = 1),
                    quarterly = navHistory.fundPeriodReturn(months = 3),
                    halfYearly = navHistory.fundPeriodReturn(months = 6),
                    yearly = navHistory.fundPeriodReturn(years = 1),
                    threeYearly = navHistory.fundPeriodReturn(years = 3),
                    totalCumulative = if (navHistory.size > 1) {
                        // Needs at least two points, because with one the first and last
                        // cumulative values are the same entry.
                        formatPercentReturn(latest.cumulative, navHistory.first().cumulative)
                    } else {
                        "-"
                    }
                )
            )
        } catch (e: Exception) {
            // Any failure gives a quote with just code and name instead of propagating, so one bad
            // fund never breaks the caller.
            e.printStackTrace()
            WatchFundQuote(
                code = code,
                name = fallbackName.ifBlank { code }
            )
        }
    }

    suspend fun fetchWatchSearchYearReturn(result: WatchSearchResult): String = withContext(Dispatchers.IO) {
        runCatching {
            when (result.symbolType) {
                SymbolType.FUND -> {
                    fetchFundNavPoints(result.code).fundPeriodReturn(years = 1)
                }

                SymbolType.STOCK -> {
                    fetchStockKline(result.secId).periodReturn(years = 1)
                }

                // ETFs try the exchange K-line first and use the fund NAV history only when that
                // gives "-".
                SymbolType.ETF -> {
                    fetchStockKline(result.secId).periodReturn(years = 1)
                        .takeIf { it != "-" }
                        ?: fetchFundNavPoints(result.code).fundPeriodReturn(years = 1)
                }
            }
        }.getOrDefault("-")
    }

    suspend fun fetchWatchStockQuote(code: String, secid: String, fallbackName: String): WatchStockQuote =
        withContext(Dispatchers.IO) {
            // Each source is fetched on its own, so one failing source still leaves the others
            // usable.
            val realtime = try { fetchStockLatestQuote(secid) } catch (e: Exception) { null }
            val points = try { fetchStockKline(secid) } catch (e: Exception) { emptyList() }
            val trendPoints = try { fetchStockTrend(secid) } catch (e: Exception) { emptyList() }
            try {
                // A quote is built when either K-line points or a realtime quote exist; trend
                // points alone are not enough.
                if (points.isEmpty() && realtime == null) return@withContext WatchStockQuote(
                    code = code,
                    name = fallbackName.ifBlank { code },
                    symbol = secid
                )
                val latest = points.lastOrNull()
                val earliest = points.firstOrNull()
                val periodReturnSet = if (points.isNotEmpty() && latest != null && earliest != null) {
                    PeriodReturnSet(
                        weekly = points.periodReturn(days = 7),
                        monthly = points.periodReturn(months = 1),
                        quarterly = points.periodReturn(months = 3),
                        halfYearly = points.periodReturn(months = 6),
                        yearly = points.periodReturn(years = 1),
                        threeYearly = points.periodReturn(years = 3),
                        totalCumulative = if (points.size > 1 && points.isLikelyFullStockHistory()) {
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
                    symbol = secid,
                    price = realtime?.price ?: latest?.let { formatPlainNumber(it.close) } ?: "--",
                    priceDate = realtime?.date.orEmpty().ifBlank { latest?.date?.formatShortDate().orEmpty() },
                    changePercent = realtime?.change
                        ?: latest?.let { formatPercentReturn(it.close, it.preClose) }
                        ?: "-",
                    periodReturnSet = periodReturnSet,
                    trendPoints = trendPoints,
                    isPricePositive = realtime?.isPositive ?: latest?.let { it.close >= it.preClose } ?: true
                )
            } catch (e: Exception) {
                e.printStackTrace()
                WatchStockQuote(
                    code = code,
                    name = fallbackName.ifBlank { code },
                    symbol = secid
                )
            }
        }

    suspend fun importScreenshotWithAi(
        endpoint: String,
        installId: String,
        imageBase64: String,
        ocrText: String
    ): AiScreenshotImportResult = withContext(Dispatchers.IO) {
        // A blank endpoint fails before any request is built.
        val url = endpoint.ifBlank { throw IllegalStateException("AI 截图识别地址未配置") }
        val requestJson = JSONObject()
            .put("platform", "android")
            .put("appVersion", AppVersion.NAME)
            .put("appInstallId", installId)
            .put("originalMimeType", "image/jpeg")
            .put("optimizedMimeType", "image/jpeg")
            .put("imageBase64", imageBase64)
            .put("ocrText", ocrText)
            .put("requestId", UUID.randomUUID().toString())
            .toString()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 45_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            connection.outputStream.use { it.write(requestJson.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // On a non-2xx status the error stream is read so the server's message can be shown; a
            // null stream gives an empty body.
            val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use(BufferedReader::readText)
                ?.orEmpty()
                .orEmpty()
            // Parsing may fail here without throwing, so the HTTP status error is reported before
            // any format error.
            val root = runCatching { JSONObject(responseText) }.getOrNull()
            if (status !in 200..299) {
                val reason = root?.optString("message").orEmpty()
                    .ifBlank { "AI 截图识别失败" }
                throw IllegalStateException(reason)
            }
            // A 2xx reply whose body isn't a JSON object counts as a format error.
            root ?: throw IllegalStateException("AI 接口返回格式错误")
            // A missing "ok" field reads as false and is treated as failure.
            if (!root.optBoolean("ok")) {
                throw IllegalStateException(root.optString("message").ifBlank { "AI 接口返回失败" })
            }
            val data = root.optJSONObject("data") ?: JSONObject()

            val items = buildList {
                val holdings = data.optJSONArray("holdings") ?: JSONArray()
                for (i in 0 until holdings.length()) {
                    // Entries that aren't objects, or that have a blank name, are dropped; rawName
                    // falls back to the trimmed name.
                    val item = holdings.optJSONObject(i) ?: continue
                    val name = item.optString("name").trim()
                    if (name.isBlank()) continue
                    add(
                        OcrHolding(
                            rawName = item.optString("rawName").ifBlank { name },
                            name = name,
                            code = item.optString("code").trim(),
                            amount = item.optDoubleOrNull("amount"),
                            holdingPnl = item.optDoubleOrNull("holdingPnl"),
                            returnRate = item.optDoubleOrNull("returnRate"),
                            dailyPnl = item.optDoubleOrNull("dailyPnl"),
                            fundSubtype = FundSubtype(item.optString("subtype")).asStoredValue()
                        )
                    )
                }
            }
            AiScreenshotImportResult(
                items = items,
                warnings = data.optJSONArray("warnings").toStringList(),
                meta = data.optJSONObject("meta") ?: JSONObject()
            )
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            connection.disconnect()
        }
    }

    fun isValidFundSearchKeyword(keyword: String): Boolean {
        // All whitespace is removed, including inner spaces, so "000 001" is checked as "000001".
        val trimmed = keyword.trim().replace(Regex("\\s+"), "")
        if (trimmed.isEmpty() || trimmed.length > 80) return false

        val containsChinese = trimmed.any { char -> char.isCjk() }
        if (!containsChinese) {
            val containsDigit = trimmed.any { it.isDigit() }
            val containsLetter = trimmed.any { it.isLetter() }
            // Without CJK characters, a mix of digits and letters is rejected, e.g. "abc123".
            if (containsDigit && containsLetter) return false
        }

        // Accepts 1–6 digits or 2–20 ASCII letters; a single letter, or letters outside A–Z, fail
        // unless CJK is present.
        val validFundCode = Regex("\\d{1,6}").matches(trimmed)
        val validLetters = Regex("[A-Za-z]{2,20}").matches(trimmed)
        return validFundCode || validLetters || containsChinese
    }

}
