package com.example.fundtracker

import com.example.fundtracker.model.FundAssetDistribution
import com.example.fundtracker.model.FundSearchResult
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import unnamed.qz1

class FundRepository {

    suspend fun fetchStockYearReturn(secid: String): String {
        if (secid.isBlank()) return "-"
        return try {
            periodReturn(fetchStockKline(secid), years = 1)
        } catch (e: Exception) {
            "-"
        }
    }

    private fun formatFundPercent(raw: String): String = raw.trim().removeSuffix("%").replace("+", "").toDoubleOrNull()?.let(::formatPercent) ?: raw

    private fun formatMarketQuotePercent(raw: String) = formatPlainPercent(raw)

    private fun formatMarketRankingPercent(raw: String) = formatPlainPercent(raw)

    /**
     * Zero gets a "+" as well and becomes "+0.00%". Negative values keep their own minus sign.
     */
    private fun formatPercent(value: Double): String = (if (value >= 0) "+" else "") + String.format(Locale.CHINA, "%.2f%%", value)

    fun formatPercentReturn(current: Double, base: Double): String {
        // Non-positive inputs give "-", which also avoids dividing by zero. For example, 1.10
        // against 1.00 gives "+10.00%".
        if (current <= 0 || base <= 0) return "-"
        return formatPercent((current - base) / base * 100.0)
    }

    fun formatPlainNumber(value: Double): String = String.format(Locale.CHINA, "%.2f", value)

    /**
     * "3.5%" becomes "+3.50%". Text that is not numeric is returned unchanged.
     */
    fun formatPlainPercent(raw: String): String = raw.trim().removeSuffix("%").replace("+", "").toDoubleOrNull()?.let(::formatPercent) ?: raw

    private fun formatQuoteDate(raw: String): String {
        // The raw value is read as seconds. Anything unusable falls back to today's date.
        val ts = raw.trim().toLongOrNull() ?: return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        if (ts <= 0) return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts * 1000)) }.getOrElse {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        }
    }

    fun formatQuoteTimestamp(raw: String): String {
        // Unusable input gives an empty string rather than a date.
        val ts = raw.trim().toLongOrNull() ?: return ""
        if (ts <= 0) return ""
        return runCatching {
            val date = Date(ts * 1000)
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val quoteDay = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
            if (quoteDay == today) "今天" else SimpleDateFormat("MM-dd", Locale.CHINA).format(date)
        }.getOrElse { "" }
    }

    fun String.formatShortDate(): String {
        val todayCn = "今天"
        // Only the first ten characters are kept, with slashes turned into dashes. A full date is
        // cut down to its MM-dd part.
        val day = (if (length >= 10) substring(0, 10) else this).replace("/", "-")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return when {
            day == today -> todayCn
            day.length >= 10 -> day.substring(5, 10)
            // Compact eight-digit dates are parsed separately so they can still show as today or
            // as MM-dd.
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
        val trustedTarget = keyword.normalizedFundNameForRelaxedMatch()
        val trustedTargetCore = trustedTarget.stripRelaxedFundShareClassSuffix()
        val trustedTargetWithoutWeakWords = trustedTargetCore.removeRelaxedFundWeakWords()
        val trustedTargetAlias = trustedTargetWithoutWeakWords.normalizedRelaxedFundCompanyAlias()
        val trustedTargetTokens = trustedTargetWithoutWeakWords.toRelaxedFundCoreTokens()
        // Keywords that are too short to match reliably score 0. That means fewer than two core
        // tokens and fewer than four characters after weak words are removed.
        if (trustedTargetTokens.size < 2 && trustedTargetWithoutWeakWords.length < 4) return 0
        return listOf(result.shortName, result.fullName)
            .filter { it.isNotBlank() }
            .map { it.normalizedFundNameForRelaxedMatch() }
            .filter { hasCompatibleShareClass(trustedTarget, it) }
            .maxOfOrNull { candidate ->
                val candidateCore = candidate.stripRelaxedFundShareClassSuffix()
                val candidateWithoutWeakWords = candidateCore.removeRelaxedFundWeakWords()
                val candidateAlias = candidateWithoutWeakWords.normalizedRelaxedFundCompanyAlias()
                val candidateTokens = candidateWithoutWeakWords.toRelaxedFundCoreTokens()
                var score = 0
                // Bonuses add up. For a two-token keyword with no strong words, an identical
                // candidate scores 120+105+95+72+70+38 plus 2*18+35, which is 571.
                if (candidate == trustedTarget) score += 120
                if (candidateCore == trustedTargetCore) score += 105
                if (candidateWithoutWeakWords == trustedTargetWithoutWeakWords) score += 95
                if (candidateAlias == trustedTargetAlias) score += 72
                if (candidateWithoutWeakWords.contains(trustedTargetWithoutWeakWords) || trustedTargetWithoutWeakWords.contains(candidateWithoutWeakWords)) score += 70
                if (candidateAlias.contains(trustedTargetAlias) || trustedTargetAlias.contains(candidateAlias)) score += 38
                // With no core tokens, no token bonus is given. That case only gets here when the
                // keyword is at least four characters.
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
                // The penalty can push a score below zero. The result is clamped to 0, and 0 is
                // also returned when no name survives the share-class filter.
                if (!hasCompatibleStrongFundWords(trustedTargetWithoutWeakWords, candidateWithoutWeakWords)) score -= 45
                score
            }?.coerceAtLeast(0) ?: 0
    }

    /**
     * Assumes points are sorted by date, oldest first. Fewer than two points, an unparseable
     * latest or earliest date, or history that does not reach back to the cutoff all give "-".
     */
    private fun List<FundNavPoint>.fundPeriodReturn(days: Int = 0, months: Int = 0, years: Int = 0): String {
        if (size < 2) return "-"
        val latest = last()
        val cutoff = Calendar.getInstance(Locale.CHINA).apply {
            // This return leaves the whole function, not just the apply block.
            time = latest.date.parseKlineDate() ?: return "-"
            if (days > 0) add(Calendar.DAY_OF_YEAR, -days)
            if (months > 0) add(Calendar.MONTH, -months)
            if (years > 0) add(Calendar.YEAR, -years)
        }.time
        val earliestAvailable = first()
        val earliestDate = earliestAvailable.date.parseKlineDate() ?: return "-"
        if (earliestDate.after(cutoff)) return "-"

        var old: FundNavPoint? = null
        for (point in reversed()) {
            val date = point.date.parseKlineDate() ?: continue
            // The point found is the newest one dated on or before the cutoff. A point exactly on
            // the cutoff counts.
            if (!date.after(cutoff)) {
                old = point
                break
            }
        }
        old ?: return "-"

        return formatPercentReturn(latest.cumulative, old.cumulative)
    }

    private fun relaxedChineseNumberReplacement(match: qz1): CharSequence {
        val number = match.a()[1].toRelaxedChineseNumber()
        // If the number cannot be converted, the matched text is kept unchanged.
        return if (number != null) "$number${match.a()[2]}" else match.value
    }

    private fun FundAssetDistribution.hasAnyValue(): Boolean = listOf(
        stock,
        cash,
        fund,
        other
    ).any { it.isNotBlank() && it != "--" && it != "-" }

    private fun hasCompatibleShareClass(left: String, right: String): Boolean {
        val leftClass = left.relaxedFundShareClass()
        val rightClass = right.relaxedFundShareClass()
        // An unknown share class on either side counts as compatible.
        return leftClass == null || rightClass == null || leftClass == rightClass
    }

    private fun hasCompatibleStrongFundWords(left: String, right: String): Boolean {
        val leftWords = RELAXED_FUND_STRONG_WORDS.filter { left.contains(it) }.toSet()
        val rightWords = RELAXED_FUND_STRONG_WORDS.filter { right.contains(it) }.toSet()
        // The two sides are compatible when either side has no strong words or they share at least
        // one.
        return leftWords.isEmpty() || rightWords.isEmpty() || leftWords.intersect(rightWords).isNotEmpty()
    }

    private val RELAXED_FUND_STRONG_WORDS: List<String>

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
        // Sector keywords are checked before blocked ones, so text containing both still returns
        // true. Text matching neither list also returns true.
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

    private fun String.isImportantNews(sourceName: String): Boolean {
        // The source name is included, so a keyword in the source alone marks the title important.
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

    private fun String.isLikelyStockName(): Boolean {
        val text = trim()
        return text.length in 2..12 && text.any { it.isCjk() } && !text.contains("基金")
    }

    /**
     * Only the basic CJK Unified Ideographs block counts.
     */
    private fun Char.isCjk(): Boolean = code in 0x4e00..0x9fff

    private fun List<StockKlinePoint>.isLikelyFullStockHistory(): Boolean {
        val earliest = firstOrNull()?.date?.parseKlineDate() ?: return false
        // True only when the first point is later than now minus 4 years plus 14 days. An empty
        // list or an unparseable first date gives false.
        val cutoff = Calendar.getInstance(Locale.CHINA).apply { add(Calendar.YEAR, -4) }.apply { add(Calendar.DAY_OF_YEAR, 14) }.time
        return earliest.after(cutoff)
    }

    private companion object {
        fun isNonEmptyList(items: List<String>): Boolean = items.isNotEmpty()
    }
}
