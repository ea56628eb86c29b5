package com.example.fundtracker

import com.example.fundtracker.model.FundAssetDistribution
import com.example.fundtracker.model.FundEstimate
import com.example.fundtracker.model.FundSearchResult
import java.util.Locale
import org.json.JSONObject

class FundRepository {
    private val MIN_RELAXED_FUND_MATCH_SCORE: Int
    private val RELAXED_FUND_COMPANY_ALIASES: List<Pair<String, String>>

    private fun String.isLikelyUsTicker(): Boolean {
        return trim().uppercase(Locale.US).matches(Regex("[A-Z]{1,5}(?:\\.[A-Z])?"))
    }

    private fun Long.isReasonableNewsTimestamp(): Boolean {
        // Allows one hour past the current time, so a slightly fast source clock still passes.
        val now = System.currentTimeMillis() + 60L * 60L * 1000L
        return this in 946656000000L..now
    }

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
        // Runs before any market check, so a fund or bond name is rejected even on a US or HK
        // market code.
        if (nonStockKeywords.any { typeText.contains(it) }) return false

        val marketCode = quoteId.substringBefore(".").ifBlank { market }
        val usMarket = listOf("105", "106", "107").contains(marketCode)
        if (usMarket && normalizedCode.isLikelyUsTicker()) return true

        // Any five-character code counts as HK whatever its market, and returns before the A-share
        // prefix check.
        val hkMarket = marketCode == "116" || normalizedCode.length == 5 || normalizedCode.contains(".HK")
        if (hkMarket) return true

        return normalizedCode.matches(Regex("(000|001|002|003|200|300|301|600|601|603|605|688|689|900)\\d{3}"))
    }

    private fun String.isValidPercentText(): Boolean {
        val trimmed = trim()
        return trimmed.isNotBlank() && trimmed != "--"
    }

    internal fun listedFundSecidCandidates(code: String): List<String> {
        val trimmed = code.trim()
        if (!trimmed.matches(Regex("\\d{6}"))) return emptyList()
        // For example "510300" gives "1.510300" and "159915" gives "0.159915". Six-digit codes
        // with other prefixes give no candidates.
        if (trimmed.startsWith("5")) return listOf("1.$trimmed")
        if (!trimmed.startsWith("15") && !trimmed.startsWith("16") && !trimmed.startsWith("18")) return emptyList()
        return listOf("0.$trimmed")
    }

    private fun String.looksLikeNewsTitle(): Boolean {
        if (isBlank() || length < 6 || length > 80) return false
        if (contains("javascript", ignoreCase = true)) return false
        // Rejects text made only of digits, whitespace and ".:-/", such as bare dates or times.
        return any { !it.isDigit() && !it.isWhitespace() && !".:-/".contains(it) }
    }

    private fun marketType(secid: String): String {
        // With no '.', substringAfter returns the whole secid, so bare index codes still match.
        val code = secid.substringAfter('.', secid).uppercase(Locale.US)
        return when {
            secid.startsWith("0.") || secid.startsWith("1.") -> "cn"
            code in setOf("HSI", "HSCEI", "HSTECH") -> "hk"
            code in setOf("NDX", "DJIA", "SPX", "IXIC", "DJI") -> "us"
            else -> "unknown"
        }
    }

    private fun JSONObject.matchesFundSearch(keyword: String): Boolean {
        val text = keyword.trim().replace(Regex("\\s+"), "")
        val code = optString("CODE", "")
        val name = optString("NAME", "")
        val fullName = optString("FULLNAME", name)

        // Whitespace is already removed. Six digits must match the code exactly, while one to five
        // digits match as a code prefix. Mixed letters and digits never match.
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

    private fun mergeEstimate(realtime: FundEstimate?, latestNav: FundEstimate?): FundEstimate? {
        if (realtime == null && latestNav == null) return null
        if (realtime == null) return latestNav
        if (latestNav == null) return realtime

        val realtimeChange = realtime.change.takeIf { it.isValidPercentText() }
        val navChange = latestNav.change.takeIf { it.isValidPercentText() }
        // Realtime supplies the timing fields; the latest NAV supplies lastNav and navDate when
        // they are non-blank.
        return realtime.copy(
            lastNav = latestNav.lastNav.ifBlank { realtime.lastNav },
            navDate = latestNav.navDate.ifBlank { realtime.navDate },
            change = realtimeChange ?: navChange ?: realtime.change,
            prevChange = navChange ?: latestNav.prevChange.ifBlank { realtime.prevChange },
            time = realtime.time.ifBlank { latestNav.time },
            estimateChange = realtime.estimateChange.ifBlank { realtimeChange ?: "" },
        )
    }

    private fun String.normalizeDateText(): String {
        // Cuts to ten characters before padding, so any text after the date is dropped. For
        // example "7/4/5" becomes "0007-04-05".
        val clean = replace("/", "-").take(10)
        val parts = clean.split("-")
        if (parts.size != 3) return clean
        return listOf(
            parts[0].padStart(4, '0'),
            parts[1].padStart(2, '0'),
            parts[2].padStart(2, '0'),
        ).joinToString("-")
    }

    private fun String.normalizeNewsKey(): String =
        lowercase(Locale.CHINA).replace(Regex("\\s+"), "")

    private fun String.normalizeRelaxedChineseDurationNumbers(): String =
        Regex("([零一二两三四五六七八九十]+)(个月|月|年)").replace(this) { match ->
            chineseNumberToArabic(match.groupValues[1])?.let { "$it${match.groupValues[2]}" } ?: match.value
        }

    private fun normalizeStockSecid(code: String, quoteId: String, market: String): String {
        val cleanQuoteId = quoteId.trim()
        // A quoteId already shaped like "market.code" is used unchanged, ahead of code and market.
        if (cleanQuoteId.matches(Regex("\\d+\\.[A-Za-z0-9]+"))) return cleanQuoteId

        val c = code.trim().uppercase(Locale.US)
        if (c.isBlank()) return ""
        val secid = when {
            // An explicit market wins over the code prefix. Market "0" maps to "1" and "1" to "0",
            // so the two are inverted on purpose. With no market, "600519" gives "1.600519".
            market == "0" || market.equals("SH", ignoreCase = true) -> "1"
            market == "1" || market.equals("SZ", ignoreCase = true) -> "0"
            c.startsWith("6") || c.startsWith("9") -> "1"
            c.startsWith("0") || c.startsWith("2") || c.startsWith("3") -> "0"
            c.length == 5 || c.contains(".HK") -> "116"
            else -> ""
        }
        if (secid.isBlank()) return ""
        return "$secid.${c.substringBefore(".")}"
    }

    private fun String.normalizedFundNameForRelaxedMatch(): String {
        val normalized = trim()
            .lowercase(Locale.CHINA)
            .replace("（", "(")
            .replace("）", ")")
            .replace(Regex("\\([^)]*\\)"), "")
            .replace(Regex("[\\s·•,，。:：/\\\\_-]+"), "")
        // Durations are converted only after punctuation and bracketed text are stripped.
        return normalized.normalizeRelaxedChineseDurationNumbers()
    }

    private fun String.normalizedRelaxedFundCompanyAlias(): String {
        // The first matching prefix wins, so list order decides between overlapping aliases.
        for ((from, to) in RELAXED_FUND_COMPANY_ALIASES) {
            val fromKey = from.lowercase(Locale.CHINA)
            val toKey = to.lowercase(Locale.CHINA)
            if (startsWith(fromKey)) {
                return toKey + removePrefix(fromKey)
            }
        }
        return this
    }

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
        // No key parsing gives 0.0, so a missing value reads the same as a zero. A key that is
        // present but unparseable falls through to the next key.
        return 0.0
    }

    /**
     * "+1.25%" reads as 1.25. Returns null, not 0, when nothing parses.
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

    internal fun JSONObject.optFirstString(vararg names: String): String {
        names.forEach { name ->
            val value = optString(name, "").trim()
            // Placeholder texts "--" and "null" are skipped like blanks, so the next key is tried.
            if (value.isNotBlank() && value != "--" && value != "null") return value
        }
        return ""
    }

    private fun JSONObject.optFundSearchYearReturn(): String =
        optFirstString(
            "SYL_1N", "syl_1n", "SYL_1Y", "syl_1y", "SYL1N", "SYL1Y",
            "YEAR", "year", "YEARRETURN", "yearReturn", "ONE_YEAR", "oneYear",
        ).takeIf { it.isNotBlank() && it != "-" && it != "--" }?.let { formatPlainPercent(it) } ?: ""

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
            // The first non-blank text is kept as the fallback even when it cannot be parsed. It
            // is then returned with stamp 0.
            if (fallback.isBlank()) fallback = value
            val stamp = value.toNewsTimestamp()
            if (stamp.isReasonableNewsTimestamp()) return value to stamp
        }
        return fallback to 0L
    }

    private fun JSONObject.optObjectOrArrayFirst(name: String): JSONObject? =
        optJSONObject(name)
            ?: optJSONArray(name)?.optJSONObject(0)

    private fun JSONObject.optPercentField(vararg names: String): String {
        val value = optFirstString(*names)
        if (value.isBlank() || value == "-" || value == "--") return "-"
        return when {
            value.endsWith("%") -> value
            // Plain numbers get a percent format. Any other text becomes "-".
            value.toDoubleOrNull() != null -> formatPlainPercent(value)
            else -> "-"
        }
    }

    internal fun parseAssetDistribution(body: String): FundAssetDistribution {
        if (body.isBlank()) return FundAssetDistribution()
        // Falls back in a fixed order: JSON first, then HTML table rows, then a plain label scan.
        // A parsed result with no values counts as a miss, so the label scan is the only branch
        // returned even when everything in it is empty.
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

    private fun parseAssetDistributionFromHtml(body: String): FundAssetDistribution {
        val rows = body.extractHtmlRows()
        for ((index, row) in rows.withIndex()) {
            if (row.none { it.contains("股票") || it.contains("现金") || it.contains("基金") || it.contains("其他") }) continue
            // The header row is the first row naming any label. Its values come from the first
            // later row holding a "%" cell, not necessarily the row right after it.
            val nextRow = rows.drop(index + 1).firstOrNull { candidate ->
                candidate.any { it.contains("%") }
            } ?: continue

            // Takes the percent cell in the same column as the header cell naming the label.
            fun valueFor(label: String): String {
                // A label missing from the header gives -1, getOrNull returns null, and that slot
                // becomes "-".
                val column = row.indexOfFirst { it.contains(label) }
                val cell = nextRow.getOrNull(column)?.trim().orEmpty()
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
}
