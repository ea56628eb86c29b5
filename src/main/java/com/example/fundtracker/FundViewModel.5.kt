package com.example.fundtracker

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.PeriodReturnSet
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem

const val MARKET_WATCH_FUND_RETURN_CACHE_KEY = "market_watch_fund_return_cache_v1"

class FundViewModel : ViewModel() {
    internal val repository = FundRepository()
    private val watchlistItems = mutableStateListOf<WatchlistItem>()
    private val watchFundQuotes = mutableStateListOf<WatchFundQuote>()
    private val watchStockQuotes = mutableStateListOf<WatchStockQuote>()
    private val watchSearchInput = mutableStateOf("")
    private val watchSearchType = mutableStateOf(WatchItemType.FUND)
    private val watchSearchResults = mutableStateListOf<WatchSearchResult>()

    private fun ensureFundInWatchlist(entry: FundEntry, refresh: Boolean = true) {
        if (entry.code.isBlank()) return
        // A fund code already in the watchlist is ignored, and a blank code never gets in.
        if (watchlistItems.any { item -> item.type == WatchItemType.FUND && item.code == entry.code }) return
        watchlistItems.add(
            WatchlistItem(
                type = WatchItemType.FUND,
                code = entry.code,
                name = entry.name.ifBlank { entry.code },
                order = (watchlistItems.maxOfOrNull { it.order } ?: -1) + 1
            )
        )
        saveWatchlist()
        ensureWatchQuotePlaceholders()
        if (refresh) refreshWatchlist()
    }

    internal fun ensureWatchQuotePlaceholders() {
        val desiredFunds = watchlistItems
            .filter { it.type == WatchItemType.FUND }
            .sortedBy { it.order }
        val desiredStocks = watchlistItems
            .filter { it.type == WatchItemType.STOCK }
            .sortedBy { it.order }
        val fundReturnCache = loadWatchReturnCache(MARKET_WATCH_FUND_RETURN_CACHE_KEY)
        val stockReturnCache = loadWatchReturnCache("market_watch_stock_return_cache_v1")
        val currentFundMap = watchFundQuotes.associateBy { it.code }
        // Rebuilt in watchlist order, so quotes for removed items drop out. Existing quotes keep
        // their data and get the cached returns passed through mergePeriodReturns. New items start
        // from the cache or an empty PeriodReturnSet.
        watchFundQuotes.clear()
        watchFundQuotes.addAll(
            desiredFunds.map { item ->
                currentFundMap[item.code]?.let { existing ->
                    val cachedReturns = fundReturnCache[item.code]
                    val mergedReturns = mergePeriodReturns(existing.returns, old = null, cachedReturns?.returns)
                    if (!existing.name.isBlank()) {
                        existing.copy(returns = mergedReturns)
                    } else {
                        existing.copy(name = item.name.ifBlank { item.code }).copy(returns = mergedReturns)
                    }
                } ?: WatchFundQuote(
                    code = item.code,
                    name = item.name.ifBlank { item.code },
                    returns = fundReturnCache[item.code]?.returns ?: PeriodReturnSet()
                )
            }
        )
        // Keyed by code plus secid, so the same code under two secids stays two quotes.
        val currentStockMap = watchStockQuotes.associateBy { watchItemKey(it.code, it.secid) }
        watchStockQuotes.clear()
        watchStockQuotes.addAll(
            desiredStocks.map { item ->
                val key = watchItemKey(item.code, item.secid)
                currentStockMap[key]?.let { existing ->
                    val cachedReturns = stockReturnCache[key]
                    val mergedReturns = mergePeriodReturns(existing.returns, old = null, cachedReturns?.returns)
                    if (!existing.name.isBlank()) {
                        existing.copy(returns = mergedReturns)
                    } else {
                        existing.copy(name = item.name.ifBlank { item.code }).copy(returns = mergedReturns)
                    }
                } ?: WatchStockQuote(
                    code = item.code,
                    name = item.name.ifBlank { item.code },
                    secid = item.secid,
                    returns = stockReturnCache[key]?.returns ?: PeriodReturnSet()
                )
            }
        )
    }

    // Fills in missing one-year returns of the first results while the search input and type stay unchanged.
    private suspend fun enrichWatchSearchYearReturns(
        query: String,
        type: WatchItemType,
        candidates: List<WatchSearchResult>
    ) {
        // At most the first 16 candidates are fetched, one after another.
        for (candidate in candidates.take(16)) {
            // Checked before and after the suspending fetch, so a result that arrives after the
            // input or type changed is dropped rather than written into the newer result list.
            if (watchSearchInput.value.trim() != query || watchSearchType.value != type) return
            if (candidate.yearChange.isNotBlank()) continue
            val yearChange = repository.fetchWatchSearchYearReturn(candidate)
            if (watchSearchInput.value.trim() != query || watchSearchType.value != type) return
            // The index is looked up again after the fetch because the result list may have
            // changed meanwhile. A candidate that is no longer present is skipped.
            val index = watchSearchResults.indexOfFirst { it.type == candidate.type && it.code == candidate.code && it.secid == candidate.secid }
            if (index >= 0) {
                watchSearchResults[index] = watchSearchResults[index].copy(yearChange = yearChange)
            }
        }
    }

    // A single cell is split further on tabs, semicolons, full-width separators and whitespace.
    private fun List<String>.expandLooseCsvCells(): List<String> {
        // Several cells mean the row was already split, so they are only trimmed. For example, one
        // cell "000001;1,000.00" becomes ["000001", "1,000.00"]. An ASCII comma is not a separator
        // here.
        if (size != 1) return map { it.trim() }
        val single = first().trim()
        return Regex("[\\t;\uff1b\uff0c\\s]+").split(single, 0)
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun List<String>.extractFundCode(preferredIndex: Int): String? {
        // A preferred index in range wins even if it yields no code. The scan over all cells runs
        // only for an out-of-range index such as -1.
        if (preferredIndex >= 0 && preferredIndex < size) {
            return this[preferredIndex].toFundCodeCandidate()
        }
        return asSequence()
            .filterNot { it.isScreenshotAmountLine() }
            .mapNotNull { it.toFundCodeCandidate().ifBlank { null } }
            .firstOrNull()
    }

    private fun String.extractFundCodeToken(allowPlainCode: Boolean = true): String {
        val cleaned = trim().trimStart('\ufeff').trim('"', '\'')
        val match = fundCodeRegex.find(cleaned) ?: return ""
        if (allowPlainCode) return match.value
        // Otherwise the code needs a code label before it or must start the text.
        val prefix = cleaned.take(match.range.first)
        val labeled = prefix.contains("\u4ee3\u7801", ignoreCase = true) ||
            prefix.contains("fundcode", ignoreCase = true) ||
            prefix.contains("code", ignoreCase = true)
        val prefixBlank = cleaned.take(match.range.first).trim().isBlank()
        if (!labeled && !prefixBlank) return ""
        return match.value
    }

    private fun List<String>.extractHoldingAmount(preferredIndex: Int, fundCode: String): Double? {
        if (preferredIndex >= 0 && preferredIndex < size) {
            // If the preferred cell has no positive number, the largest positive number across all
            // cells is used instead.
            this[preferredIndex].extractImportAmounts(fundCode).firstOrNull { it > 0.0 }?.let { return it }
        }
        return asSequence()
            .flatMap { it.extractImportAmounts(fundCode).asSequence() }
            .filter { it > 0.0 }
            .maxOrNull()
    }

    private fun List<String>.extractHoldingCostPrice(preferredIndex: Int, fundCode: String, amount: Double): Double? {
        if (preferredIndex >= 0 && preferredIndex < size) {
            this[preferredIndex].extractImportAmounts(fundCode).firstOrNull { it > 0.0 }?.let { return it }
        }
        // Without a usable preferred cell, the smallest positive number below the amount is taken.
        // For example, numbers 1.234 and 5000 with amount 5000 give 1.234.
        return asSequence()
            .flatMap { it.extractImportAmounts(fundCode).asSequence() }
            .filter { it > 0.0 && it < amount }
            .minOrNull()
    }

    private fun String.extractImportAmounts(fundCode: String): List<Double> {
        var text = trim()
        if (text.isBlank()) return emptyList()
        // Date lines carry no amounts.
        if (Regex("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*").matches(text)) return emptyList()
        val (namePart, columns) = text.splitOcrNameAndColumns()
        // On a line that is not an amount line and starts with a fund name, only the columns are
        // parsed. A name with no columns yields nothing.
        if (!text.isScreenshotAmountLine()) {
            if (namePart.toPotentialFundName() != null && columns.isNotBlank()) {
                text = columns
            } else if (namePart.toPotentialFundName() != null) {
                return emptyList()
            }
        }
        // Percentages are removed first so their digits are not read as amounts. For example,
        // "12,345.67 +3.21%" yields [12345.67]. The grouped pattern comes first so "12,345.67"
        // stays one number.
        val stripped = Regex("[+-]?\\d+(?:\\.\\d+)?%").replace(text, " ")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u91d1\u989d", "")
            .replace("\u5e02\u503c", "")
            .replace("\u5143", "")
            .replace("\uffe5", "")
            .replace("\u00a5", "")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u91d1\u989d", "")
            .replace("\u5e02\u503c", "")
            .replace("\u5143", "")
            .replace("\u00a5", "")
            .replace("\uffe5", "")
        return Regex("\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?").findAll(stripped)
            .map { it.value }
            .filterNot { it == fundCode }
            .mapNotNull { it.replace(",", "").toDoubleOrNull() }
            .toList()
    }

    // Reads the number after the first label found, skipping labels followed closely by a forbidden word.
    private fun String.extractLabeledImportNumber(labels: List<String>, forbidden: List<String>): Double? {
        for (label in labels) {
            val index = indexOf(label)
            if (index < 0) continue
            val segment = substring(index).take(40)
            // Forbidden words count only within the first 12 characters from the label. The number
            // is read from the first 40.
            if (forbidden.any { segment.take(12).contains(it) }) continue
            segment.toSignedImportDoubleOrNull()?.let { return it }
        }
        return null
    }

    private fun String.extractLooseAmountCandidate(fundCode: String): Double? {
        val text = replace(fundCode, " ")
        return Regex("[+-]?\\d[\\d,]*(?:\\.\\d+)?").findAll(text)
            .mapNotNull { match ->
                if (text.getOrNull(match.range.last + 1) == '%') null
                else match.value.replace(",", "").toDoubleOrNull()
            }
            .filter { it > 0.0 }
            .maxOrNull()
    }

    // The name is the text before the first holding label.
    private fun String.extractPastedFundName(code: String): String {
        // The code is removed first so its digits do not stay in the name.
        val source = if (code.isNotBlank()) replace(code, " ") else this
        val head = source.split(
            "\u6301\u6709\u91d1\u989d", "\u6301\u4ed3\u91d1\u989d", "\u6301\u6709\u5e02\u503c",
            "\u5f53\u524d\u91d1\u989d", "\u6301\u6709\u6536\u76ca", "\u7d2f\u8ba1\u6536\u76ca",
            "\u6301\u4ed3\u6536\u76ca", "\u6301\u4ed3\u6210\u672c\u4ef7", "\u6210\u672c\u4ef7"
        ).firstOrNull()
        return (head ?: "").cleanPastedFundName()
    }

    companion object {
        /**
         * Exactly six digits not touching other digits, so a six-digit run inside a longer number
         * never matches.
         */
        private val fundCodeRegex = Regex("(?<!\\d)\\d{6}(?!\\d)")
    }
}
