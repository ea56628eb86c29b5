package com.example.fundtracker

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.RefreshIntervalRange
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchFundFilter
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class FundViewModel : ViewModel() {
    private lateinit var prefs: SharedPreferences
    private val funds = mutableStateListOf<FundEntry>()
    private val userMessage = mutableStateOf<String?>(null)
    private val aiScreenshotImportEnabled = mutableStateOf(false)
    private val watchlistItems = mutableStateListOf<WatchlistItem>()
    private val watchSortKey = mutableStateOf("default")
    private val watchSortAscending = mutableStateOf(false)
    private val updateAutoCheckEnabled = mutableStateOf(true)

    private fun savedRefreshIntervalSeconds(): Int {
        // Legacy keys map to seconds, for example "min_15" gives 900. "manual", a missing value
        // and unparseable text all become 5 before normalising.
        return RefreshIntervalRange.normalize(
            when (val stored = prefs.getString("refresh_interval", null)) {
                "min_5" -> 5 * 60
                "min_15" -> 15 * 60
                "min_30" -> 30 * 60
                "manual" -> 5
                else -> stored?.toIntOrNull() ?: 5
            },
        )
    }

    private fun savedSelectedMarket(): String {
        return prefs.getString("market_selected", null)
            ?.takeIf { it == "自选" || FundDatabase.marketIndices.containsKey(it) }
            ?: "沪深京"
    }

    private fun savedSortOrder(): String {
        return prefs.getString("market_sort_order", null)
            ?.takeIf { it == "desc" || it == "asc" }
            ?: "desc"
    }

    private fun savedWatchFundFilters(): Set<WatchFundFilter> {
        // Old FundTypeFilter names map onto WatchFundFilter, and QDII expands to both QDII and
        // OVERSEAS. "ALL", blanks and unknown names are dropped.
        val storedFilters = (prefs.getString("market_watch_fund_filter", null) ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "ALL" }
            .flatMap { name ->
                WatchFundFilter.values().firstOrNull { it.name == name }?.let { listOf(it) }
                    ?: when (FundTypeFilter.values().firstOrNull { it.name == name }) {
                        FundTypeFilter.EQUITY -> listOf(WatchFundFilter.EQUITY)
                        FundTypeFilter.BOND -> listOf(WatchFundFilter.BOND)
                        FundTypeFilter.INDEX -> listOf(WatchFundFilter.INDEX)
                        FundTypeFilter.GOLD -> listOf(WatchFundFilter.GOLD)
                        FundTypeFilter.QDII -> listOf(WatchFundFilter.QDII, WatchFundFilter.OVERSEAS)
                        else -> emptyList()
                    }
            }
            .toMutableSet()
        // Held-only is stored as its own boolean and merged in as HELD.
        if (prefs.getBoolean("market_watch_held_only", false)) {
            storedFilters += WatchFundFilter.HELD
        }
        return storedFilters
    }

    private fun savedWatchItemType(key: String, defaultType: WatchItemType = WatchItemType.FUND): WatchItemType {
        val stored = prefs.getString(key, null)
        return WatchItemType.values().firstOrNull { it.name == stored } ?: defaultType
    }

    private fun scheduleStartupUpdateCheck() {
        if (!updateAutoCheckEnabled.value || "https://updates.example/update.json".isBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        // Auto checks run at most once per 86,400,000 ms (24 h). A missing timestamp reads as 0,
        // so the first launch checks.
        if (now - prefs.getLong("update_last_auto_check", 0L) < 24 * 60 * 60 * 1000L) {
            return
        }
        // The timestamp is written before the check runs, so a failed check waits until the next
        // day.
        prefs.edit().putLong("update_last_auto_check", now).apply()
        viewModelScope.launch {
            delay(3000)
            checkAppUpdate(false)
        }
    }

    private fun setAiScreenshotImportEnabled(enabled: Boolean) {
        // Only enabling requires configuration. Disabling is always allowed.
        if (enabled && !isAiScreenshotImportConfigured()) {
            showMessage("请先配置 AI 截图导入服务地址")
            return
        }
        // An unchanged value writes no preference and shows no message.
        if (aiScreenshotImportEnabled.value == enabled) {
            return
        }
        aiScreenshotImportEnabled.value = enabled
        prefs.edit().putBoolean("ai_screenshot_import_enabled", enabled).apply()
        showMessage(if (enabled) "AI 截图导入已开启" else "AI 截图导入已关闭")
    }

    fun showMessage(message: String) {
        userMessage.value = message
    }

    private fun sortWatchFunds(items: List<WatchFundQuote>): List<WatchFundQuote> {
        // "daily" uses navRate unless it is missing or exactly 0.0, then falls back to
        // estimateRate. Unknown keys, including "default", keep the input order.
        return when (watchSortKey.value) {
            "threeYear" -> sortWithBlankPercentLast(items) { percentValue(it.returns.threeYear) }
            "threeMonth" -> sortWithBlankPercentLast(items) { percentValue(it.returns.threeMonth) }
            "week" -> sortWithBlankPercentLast(items) { percentValue(it.returns.oneWeek) }
            "year" -> sortWithBlankPercentLast(items) { percentValue(it.returns.oneYear) }
            "daily" -> sortWithBlankPercentLast(items) { quote ->
                percentValue(quote.navRate)?.takeIf { it != 0.0 } ?: percentValue(quote.estimateRate)
            }
            "month" -> sortWithBlankPercentLast(items) { percentValue(it.returns.oneMonth) }
            "sixMonth" -> sortWithBlankPercentLast(items) { percentValue(it.returns.halfYear) }
            "sinceStart" -> sortWithBlankPercentLast(items) { percentValue(it.returns.sinceStart) }
            else -> items
        }
    }

    private fun sortWatchStocks(items: List<WatchStockQuote>): List<WatchStockQuote> {
        return when (watchSortKey.value) {
            "threeYear" -> sortWithBlankPercentLast(items) { percentValue(it.threeYearRate) }
            "threeMonth" -> sortWithBlankPercentLast(items) { percentValue(it.threeMonthRate) }
            "week" -> sortWithBlankPercentLast(items) { percentValue(it.weekRate) }
            "year" -> sortWithBlankPercentLast(items) { percentValue(it.yearRate) }
            "daily" -> sortWithBlankPercentLast(items) { percentValue(it.estimateRate) }
            "month" -> sortWithBlankPercentLast(items) { percentValue(it.monthRate) }
            "sixMonth" -> sortWithBlankPercentLast(items) { percentValue(it.sixMonthRate) }
            "sinceStart" -> sortWithBlankPercentLast(items) { percentValue(it.sinceStartRate) }
            else -> items
        }
    }

    private fun <T> sortWithBlankPercentLast(items: List<T>, valueSelector: (T) -> Double?): List<T> {
        val sorted = items.filter { valueSelector(it) != null }.sortedBy(valueSelector)
        // Null values always go last whatever the direction, and descending is the default. For
        // example, values 3, null and 1 sort to 3, 1, null descending and 1, 3, null ascending.
        return (if (watchSortAscending.value) sorted else sorted.reversed()) + items.filter { valueSelector(it) == null }
    }

    // Regroups a flat list of pasted cells into rows of code, name, amount, profit and an optional rate.
    private fun List<String>.splitFlatPastedHoldingRows(headerSize: Int): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var index = 0
        while (index < size) {
            while (index < size && this[index].isBlank()) index += 1
            val code = getOrNull(index)?.trim().orEmpty()
            if (code.isBlank()) break
            val name = getOrNull(index + 1)?.trim().orEmpty()
            val amount = getOrNull(index + 2)?.trim().orEmpty()
            val profit = getOrNull(index + 3)?.trim().orEmpty()
            val rate = getOrNull(index + 4)?.trim().orEmpty()
            // A cell counts as a code only if the amount or profit cell after it parses as a
            // signed number. Otherwise the scan moves one cell and tries again.
            val looksLikeRowStart = amount.toStrictSignedImportDoubleOrNull() != null || profit.toStrictSignedImportDoubleOrNull() != null
            if (!looksLikeRowStart) {
                index += 1
                continue
            }
            // A fifth cell is taken as a rate only when it lies in (0, 100]. Otherwise only four
            // cells are consumed, and that cell becomes the next row's code.
            val hasRate = rate.toStrictSignedImportDoubleOrNull()?.let { it > 0.0 && it <= 100.0 } == true
            // Rows are at least five wide so indices 0 to 4 exist. Columns beyond the header stay
            // blank.
            val row = MutableList(headerSize.coerceAtLeast(5)) { "" }
            row[0] = code
            row[1] = name
            row[2] = amount
            row[3] = profit
            if (hasRate) row[4] = rate
            rows += row
            index += if (hasRate) 5 else 4
        }
        return rows
    }

    private fun String.splitImportCells(): List<String> {
        // Full-width bars are normalised first. Pipe wins over tab, then comma, and only the first
        // CSV record is used. A line with no delimiter yields no cells.
        val normalized = trimPipeEdges(trim().replace('｜', '|'))
        val cells = when {
            // Empty cells are kept so column positions stay aligned with the header.
            normalized.contains("|") -> normalized.splitKeepingEmpty("|")
            normalized.contains("\t") -> normalized.split("\t")
            normalized.contains(",") || normalized.contains("，") ->
                parseCsv(normalized.replace('，', ',')).firstOrNull() ?: emptyList()
            else -> return emptyList()
        }
        return cells.map { it.trim() }
    }

    private fun String.splitKeepingEmpty(delimiter: String): List<String> {
        // An empty delimiter would make indexOf match at start forever, so the whole string is
        // returned instead.
        if (delimiter.isEmpty()) {
            return listOf(this)
        }
        val parts = mutableListOf<String>()
        var start = 0
        while (true) {
            val found = indexOf(delimiter, start)
            if (found < 0) {
                parts += substring(start)
                return parts
            }
            parts += substring(start, found)
            start = found + delimiter.length
        }
    }

    private fun String.splitOcrNameAndColumns(): Pair<String, String> {
        // Six-digit codes are removed first so they cannot be read as numeric columns.
        val withoutCode = fundCodeRegex.replace(this, " ")
        val text = Regex("[|｜]+").replace(withoutCode, " ").trim()
        if (text.isBlank()) {
            return "" to ""
        }
        val tokens = Regex("\\s+").split(text, 0).filter { it.isNotBlank() }
        if (tokens.size <= 1) {
            return text to ""
        }
        val nameTokens = mutableListOf<String>()
        tokens.forEachIndexed { index, token ->
            val rest = tokens.drop(index + 1).joinToString("")
            val name = nameTokens.joinToString(" ")
            // The split happens at the first numeric token after at least one name token, when the
            // name so far passes hasFundNameTextSignal and the rest has no keyword. If no token
            // qualifies, the whole text is the name.
            if (index > 0 && isOcrTableNumberToken(token) && hasFundNameTextSignal(name) && !hasFundNameKeyword(rest)) {
                return name.trim() to tokens.drop(index).joinToString(" ").trim()
            }
            nameTokens += token
        }
        return text to ""
    }

    private fun stripFundEstimationFields() {
        for (index in funds.indices) {
            val entry = funds[index]
            // Estimate fields are cleared, while confirmedChange (null becomes "") and navDate are
            // kept.
            funds[index] = entry.copy(
                estimatedNav = "",
                estimatedChange = "",
                estimateTime = "",
                confirmedChange = entry.confirmedChange ?: "",
                navDate = entry.navDate,
                estimateSource = "",
                estimateProfit = "",
                estimateProfitRate = "",
            )
        }
    }

    private fun String.stripFundShareClassSuffix(): String {
        // Only one trailing share-class marker is removed per call, case-insensitively.
        return Regex("(?i)(A|B|C|D|E|I|Y|人民币|美元|港币)$").replace(this, "")
    }

    private fun syncHoldingFundsToWatchlist() {
        var added = false
        for (entry in funds) {
            if (entry.code.isBlank()) continue
            if (watchlistItems.any { it.type == WatchItemType.FUND && it.code == entry.code }) continue
            // The new order is one past the current maximum, or 0 for an empty watchlist.
            watchlistItems.add(
                WatchlistItem(
                    type = WatchItemType.FUND,
                    code = entry.code,
                    name = entry.name.ifBlank { entry.code },
                    order = (watchlistItems.maxOfOrNull { it.order } ?: -1) + 1,
                ),
            )
            added = true
        }
        // Saving and placeholder creation happen only when at least one fund was added.
        if (added) {
            saveWatchlist()
            ensureWatchQuotePlaceholders()
        }
    }

    /**
     * Zero becomes an empty string. Locale.US keeps a dot separator, so 1.5 gives "1.5" and 2.0
     * gives "2".
     */
    private fun Double.toBackupNumber(): String = if (this == 0.0) "" else String.format(Locale.US, "%.6f", this).trimEnd('0').trimEnd('.')
    private fun Double.toBackupCostPriceNumber(): String = if (this == 0.0) "" else String.format(Locale.US, "%.4f", this).trimEnd('0').trimEnd('.')
    private fun String.toBackupDouble(): Double {
        // Commas and both yen signs are stripped. Empty or unparseable text reads as 0.0, matching
        // the empty output for zero.
        return trim().replace(",", "").replace("¥", "").replace("￥", "").toDoubleOrNull() ?: 0.0
    }

    private fun ScreenshotImportCandidate.toCsvHoldingImportOrNull(): CsvHoldingImport? {
        val normalizedCode = code.trim()
        val normalizedName = cleanOcrLine(name)
        // Negative amounts and costs clamp to 0, while profit keeps its sign.
        val amount = amountInput.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        val profit = profitInput.toSignedImportDoubleOrNull()
        val cost = costInput.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        // A candidate is dropped only when the code is not six digits and the name is also blank.
        if (!Regex("\\d{6}").matches(normalizedCode) && normalizedName.isBlank()) {
            return null
        }
        return CsvHoldingImport(normalizedCode, amount, cost, profit, rateInput.toDoubleOrNull(), normalizedName)
    }

    private companion object {
        val fundCodeRegex = Regex("\\d{6}")
    }
}
