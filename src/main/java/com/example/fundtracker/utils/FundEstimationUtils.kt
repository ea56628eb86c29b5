/*
 * Estimates a fund's current NAV and daily change from live index quotes and, for equity funds,
 * from the latest changes of its top stock holdings. estimateFundByIndices first checks the last
 * NAV and the display policy. It then picks a change percent by fund classification, scales the
 * last NAV by it, and formats both values as strings. Index funds average the quotes of the secids
 * matched by fund code or name keywords. Equity funds weight their top holdings and cover the rest
 * of the stock allocation with the first usable default index.
 */
package com.example.fundtracker.utils

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundDisplayPolicy
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundPortfolioDetail
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.IndexData
import java.util.Locale
import kotlin.math.max

object FundEstimationUtils {

    /**
     * Exact fund-code matches take precedence over keyword matching in relatedIndexSecids and are
     * the first lookup in getRelatedIndices.
     */
    private val fundIndexMapping = mapOf(
        "000001" to listOf("1.000300"),
        "100022" to listOf("1.000001"),
        "110022" to listOf("1.000001"),
        "160635" to listOf("0.399006"),
        "163402" to listOf("0.399006"),
        "000300" to listOf("1.000300"),
        "399001" to listOf("0.399001"),
        "399006" to listOf("0.399006")
    )

    /**
     * Order matters: estimateByDefaultIndexChange returns the change of the first secid here that
     * has a quote which parses.
     */
    private val hybridDefaultIndices = listOf(
        "1.000300",
        "1.000001",
        "0.399001",
        "0.399006"
    )

    private val indexKeywordMapping = listOf(
        listOf("沪深300", "300etf") to listOf("1.000300"),
        listOf("中证500", "500etf") to listOf("1.000905"),
        listOf("科创50", "科创板50") to listOf("1.000688"),
        listOf("科创综指") to listOf("1.000680"),
        listOf("创业板50") to listOf("0.399673"),
        listOf("上证50", "50etf") to listOf("1.000016"),
        listOf("创业板", "创业板指") to listOf("0.399006"),
        listOf("深证成指", "深证", "深成") to listOf("0.399001"),
        listOf("上证指数", "上证综指", "上证") to listOf("1.000001")
    )

    fun estimateFundByIndices(
        fund: FundEntry,
        indices: List<IndexData>,
        portfolioDetail: FundPortfolioDetail? = null
    ): Pair<String, String>? {
        // Any exception is logged and turned into null, so callers see a failure the same way as
        // having no estimate.
        return try {
            val lastNav = fund.lastNav.toDoubleOrNull()
            // A missing, unparsable, zero or negative NAV yields null before classification is
            // attempted.
            if (lastNav == null || lastNav <= 0) return null

            val classification = FundDatabase.classifyFund(fund)
            if (!FundDisplayPolicy.of(fund).allowModelEstimate) {
                return null
            }
            // Only INDEX and EQUITY funds get an estimate. Equity falls back to keyword-matched
            // indices only when the holdings path returns null, which requires that no default
            // index quote parses.
            val estimatedChangePercent = when (classification) {
                FundTypeFilter.INDEX -> estimateIndexFundChange(fund, indices)
                FundTypeFilter.EQUITY -> {
                    estimateEquityFundChange(portfolioDetail, indices)
                        ?: estimateIndexFundChange(fund, indices)
                }
                else -> null
            } ?: return null

            // Example: lastNav 1.2 with a change of 1.5 gives factor 1.015, "1.2180" and "+1.50%".
            val factor = 1.0 + estimatedChangePercent / 100.0
            val estimatedNav = lastNav * factor
            val navStr = "%.4f".format(Locale.CHINA, estimatedNav)
            val pctStr = formatChangePercent(estimatedChangePercent)
            Pair(navStr, pctStr)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun estimateEquityFundChange(
        portfolioDetail: FundPortfolioDetail?,
        indices: List<IndexData>
    ): Double? {
        if (portfolioDetail == null) {
            return estimateByDefaultIndexChange(indices)
        }

        // Holdings with an unparsable ratio or change, or a ratio of zero or less, are dropped.
        val weightedChanges = portfolioDetail.topStocks.mapNotNull { it.toWeightedChangeOrNull() }
        val stockWeight = parseChangePercent(portfolioDetail.assetDistribution.stock)
        val topWeight = weightedChanges.sumOf { it.first }

        if (weightedChanges.isEmpty()) {
            val defaultIndexChange = estimateByDefaultIndexChange(indices) ?: return null
            // Example: a 2.0% index move with 80% in stocks gives 1.6%. An unknown or non-positive
            // stock weight uses the full index change.
            return if (stockWeight != null && stockWeight > 0.0) {
                defaultIndexChange * (stockWeight / 100.0)
            } else {
                defaultIndexChange
            }
        }

        // A weighted average of holding changes; topWeight is positive here because every kept
        // ratio is above zero.
        val holdingChange = weightedChanges.sumOf { it.first * it.second } / topWeight
        val defaultIndexChange = estimateByDefaultIndexChange(indices)
        // Stock weight not covered by the top holdings is estimated from the default index
        val targetTopWeight = stockWeight?.coerceIn(topWeight, 100.0) ?: topWeight
        // Example: holdings totalling 40% averaging +2%, 90% in stocks, index +1% gives 0.8 + 0.5
        // = 1.3. A stock weight below topWeight is raised to it, leaving nothing uncovered; a null
        // stock weight also leaves nothing uncovered.
        val uncoveredWeight = max(targetTopWeight - topWeight, 0.0)
        val knownPart = topWeight / 100.0 * holdingChange
        // Without any default index quote, the uncovered weight is assumed to move like the known
        // holdings.
        val fallbackPart = uncoveredWeight / 100.0 * (defaultIndexChange ?: holdingChange)
        return knownPart + fallbackPart
    }

    /**
     * Does the same NAV scaling and formatting as estimateFundByIndices, but from the
     * default-index change only, with no classification or policy check.
     */
    private fun estimateByDefaultIndices(
        lastNav: Double,
        indices: List<IndexData>
    ): Pair<String, String>? {
        val estimatedChangePercent = estimateByDefaultIndexChange(indices) ?: return null
        val factor = 1.0 + estimatedChangePercent / 100.0
        val estimatedNav = lastNav * factor
        val navStr = "%.4f".format(Locale.CHINA, estimatedNav)
        val pctStr = formatChangePercent(estimatedChangePercent)
        return Pair(navStr, pctStr)
    }

    private fun estimateIndexFundChange(
        fund: FundEntry,
        indices: List<IndexData>
    ): Double? {
        val related = fund.relatedIndexSecids()
        if (related.isEmpty()) return null

        // Secids without a quote or with an unparsable change are skipped. The result is the plain
        // average of the rest, or null if none remain.
        val changePercents = related.mapNotNull { secid ->
            indices.find { it.secid == secid }?.changePercent?.let(::parseChangePercent)
        }
        return if (changePercents.isEmpty()) null else changePercents.average()
    }

    fun formatEstimationInfo(estimatedChange: String, isEstimating: Boolean): String {
        return when {
            // Empty input gives an empty string whatever the flag is.
            isEstimating && estimatedChange.isNotEmpty() -> "估算: $estimatedChange"
            estimatedChange.isNotEmpty() -> "算法估值: $estimatedChange"
            else -> ""
        }
    }

    private fun parseChangePercent(changeStr: String): Double? {
        return try {
            // Trims the string and removes every "%" and "+": "+1.23%" gives 1.23, "-0.5%" gives
            // -0.5, and a blank string gives null.
            changeStr.trim().replace("%", "").replace("+", "").toDoubleOrNull()
        } catch (e: Exception) {
            null
        }
    }

    private fun FundTopStockHolding.toWeightedChangeOrNull(): Pair<Double, Double>? {
        val ratio = parseChangePercent(holdingRatio) ?: return null
        val change = parseChangePercent(latestChange) ?: return null
        if (ratio <= 0.0) return null
        return ratio to change
    }

    private fun formatChangePercent(percent: Double): String {
        // Zero counts as positive, so 0.0 formats as "+0.00%".
        val sign = if (percent >= 0) "+" else ""
        return "$sign${"%.2f".format(Locale.CHINA, percent)}%"
    }

    private fun estimateByDefaultIndexChange(indices: List<IndexData>): Double? {
        hybridDefaultIndices.forEach { secid ->
            val index = indices.find { it.secid == secid } ?: return@forEach
            // This return exits the whole function from inside the inline forEach. A present but
            // unparsable quote moves on to the next secid.
            index.changePercent.let(::parseChangePercent)?.let { return it }
        }
        return null
    }

    private fun FundEntry.relatedIndexSecids(): List<String> {
        fundIndexMapping[code]?.let { return it }
        // Name and fund type are joined and lowercased so that "300ETF" matches the "300etf"
        // keyword.
        val fullText = "$name $fundType".lowercase(Locale.CHINA)
        // The first matching keyword group wins, so "科创50" and "创业板50" must stay ahead of the
        // generic "50etf", and "创业板50" and "上证50" ahead of the shorter "创业板" and "上证" keywords.
        return indexKeywordMapping
            .firstOrNull { (keywords, _) ->
                keywords.any { keyword -> fullText.contains(keyword.lowercase(Locale.CHINA)) }
            }
            ?.second
            .orEmpty()
    }

    fun getRelatedIndices(fundCode: String): List<String> {
        // Unmapped codes get a fixed default pair; unlike relatedIndexSecids, no keyword matching
        // is applied here.
        return fundIndexMapping[fundCode] ?: listOf("1.000300", "1.000001")
    }
}
