package com.example.fundtracker

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.FundClassification
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundSortOption
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.model.NewsItem
import com.example.fundtracker.model.WatchFundFilter
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FundViewModel : ViewModel() {
    private val repository = FundRepository()
    
    // States
    private val selectedFundFilters = mutableStateOf<Set<FundClassification>>(emptySet())
    private val selectedFundSort = mutableStateOf(FundSortOption.DAILY_PROFIT)
    private val selectedFundSortAscending = mutableStateOf(false)
    private val fundEstimationEnabled = mutableStateOf(false)
    private val watchSearchInput = mutableStateOf("")
    val watchSearchResults = mutableStateListOf<WatchSearchResult>()
    val watchSearchLoading = mutableStateOf(false)
    private val watchFundQuotes = mutableStateListOf<WatchFundQuote>()
    private val watchStockQuotes = mutableStateListOf<WatchStockQuote>()
    private val watchFundTypeFilters = mutableStateOf<Set<WatchFundFilter>>(emptySet())
    private val watchSearchType = mutableStateOf<WatchItemType?>(null)
    private var watchSearchJob: Job? = null

    val funds = repository.customFunds
    val marketIndices = repository.marketIndices
    val indexConfigs = repository.indexConfigs
    val holdings = repository.holdings
    val customFundOrder = repository.customFundOrder
    
    fun visibleFunds(): List<FundEntry> {
        val filters = selectedFundFilters.value
        val sort = selectedFundSort.value
        val sortAscending = selectedFundSortAscending.value
        val filteredList = funds
            .filter { fund ->
                if (filters.isEmpty()) return@filter true
                val classification = FundDatabase.classifyFund(fund)
                classification in filters
            }

        return if (sort == FundSortOption.CUSTOM) {
            val customOrder = customFundOrder.toList()
            // Position of each code: saved custom order first, then funds not yet in it
            val order = (customOrder + funds.map { it.code }.filterNot { it in customOrder })
                .withIndex()
                .associate { it.value to it.index }
            filteredList.sortedWith(
                compareBy<FundEntry> { order[it.code] ?: Int.MAX_VALUE }
                    .thenBy { it.code }
            )
        } else if (sort == FundSortOption.DAILY_PROFIT || sort == FundSortOption.DAILY_PROFIT_RATE) {
            val withMetrics = filteredList.mapNotNull { fund ->
                val holding = holdings.find { it.fundCode == fund.code } ?: FundHolding(fund.code)
                val metric = holding.getDailyMetric(fund, fundEstimationEnabled.value)
                val value = when (sort) {
                    FundSortOption.DAILY_PROFIT -> metric?.takeIf { it.hasProfitData }?.profit
                    FundSortOption.DAILY_PROFIT_RATE -> metric?.takeIf { it.hasChangeData }?.changePercent
                    else -> null
                }
                value?.let { fund to it }
            }
            // Ties are ordered by code before reversing, so in descending order tied funds run by
            // code descending.
            val sortedWithMetrics = withMetrics
                .sortedWith(
                    compareBy<Pair<FundEntry, Double>> { it.second }
                        .thenBy { it.first.code }
                )
                .map { it.first }
                .let { sorted -> if (sortAscending) sorted else sorted.reversed() }
            // Funds with no usable metric always go after the sorted ones, by code ascending,
            // whatever the direction.
            val withoutMetrics = filteredList
                .filter { fund -> withMetrics.none { it.first.code == fund.code } }
                .sortedBy { it.code }
            sortedWithMetrics + withoutMetrics
        } else {
            // A missing value becomes Double.MAX_VALUE, so it goes last ascending and first once
            // the comparator is reversed.
            var comparator = compareBy<FundEntry> {
                when (sort) {
                    FundSortOption.NAV_VALUE -> it.nav
                    FundSortOption.CUMULATIVE_VALUE -> it.accNav
                    FundSortOption.REGULAR_CHANGE -> it.regularChangePercent
                    FundSortOption.ESTIMATED_CHANGE -> it.estimatedChangePercent
                    FundSortOption.CUSTOM -> null
                    FundSortOption.DAILY_PROFIT,
                    FundSortOption.DAILY_PROFIT_RATE -> null
                } ?: Double.MAX_VALUE
            }
                .thenBy { it.code }
            if (!sortAscending) {
                comparator = comparator.reversed()
            }
            filteredList.sortedWith(comparator)
        }
    }
    
    fun visibleHomeIndices(): List<IndexData> {
        return FundDatabase.sortHomeIndices(marketIndices.toList(), indexConfigs.toList())
    }

    private val newsItems = repository.newsItems
    private val newsCategoryFilters = mutableStateOf<Set<String>>(emptySet())
    private val newsOnlyImportant = mutableStateOf(false)

    fun visibleNews(): List<NewsItem> {
        var filteredList = newsItems.toList()
        val categories = newsCategoryFilters.value
        // An empty category set means no category filtering.
        if (categories.isNotEmpty()) {
            filteredList = filteredList.filter { item ->
                item.category in categories
            }
        }
        if (newsOnlyImportant.value) {
            return filteredList.filter { item ->
                item.important
            }
        }
        return filteredList
    }

    fun visibleWatchFundQuotes(): List<WatchFundQuote> {
        val heldCodes = holdings.map { it.fundCode }.toSet()
        val typeFilters = watchFundTypeFilters.value
        return sortWatchFunds(
            watchFundQuotes.toList()
                .filter { quote ->
                    if (typeFilters.contains(WatchFundFilter.HELD) && quote.code !in heldCodes) return@filter false
                    val profile = funds.find { it.code == quote.code }
                        ?.let { FundDatabase.classifyFundProfile(it) }
                        ?: FundDatabase.classifyFundProfile(quote.name, "")
                    val qualityFilters = typeFilters - WatchFundFilter.HELD
                    qualityFilters.isEmpty() || qualityFilters.any { filter ->
                        watchFundFilterMatches(filter, profile)
                    }
                }
        )
    }

    fun visibleWatchStockQuotes(): List<WatchStockQuote> {
        return sortWatchStocks(watchStockQuotes.toList())
    }

    // Methods
    init {
        // Polling runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
        repository.startPolling(viewModelScope)
    }

    fun addCustomFund(code: String) {
        val trimmed = code.trim()
        // The code must be exactly six digits after trimming, otherwise the call does nothing.
        if (!trimmed.matches(fundCodeRegex)) return
        viewModelScope.launch {
            if (trimmed !in funds.map { it.code }) {
                repository.addCustomFundTemp(trimmed)
                val fetched = repository.fetchLatestFunds()
                // The fund is added provisionally, then filled in from the fresh fetch.
                repository.mergeCustomFund(trimmed, fetched)
            }
        }
    }

    fun removeCustomFund(code: String) {
        viewModelScope.launch {
            repository.removeCustomFundTemp(code)
            // Removing a fund also drops its holding.
            repository.removeFundHolding(code)
        }
    }

    fun moveCustomFund(code: String, direction: Int) {
        val visible = visibleFunds()
        val from = visible.indexOfFirst { it.code == code }
        if (from < 0) return
        // The step is taken in the filtered and sorted list and clamped, so moving the first item
        // up leaves it unchanged.
        val toVisible = (from + direction).coerceIn(0, visible.lastIndex)
        if (toVisible == from) return
        // The target is the neighbour's position in the full list, which may skip over funds
        // hidden by the filters.
        val to = funds.indexOfFirst { it.code == visible[toVisible].code }.coerceAtLeast(0)
        viewModelScope.launch {
            repository.moveCustomFund(code, to)
        }
    }

    fun selectFundFilters(filters: Set<FundClassification>) {
        selectedFundFilters.value = filters
    }

    fun toggleNewsCategory(category: String) {
        val current = newsCategoryFilters.value
        newsCategoryFilters.value = if (category in current) current - category else current + category
    }

    fun clearNewsCategories() {
        newsCategoryFilters.value = emptySet()
    }

    fun toggleNewsImportantOnly() {
        newsOnlyImportant.value = !newsOnlyImportant.value
    }

    fun selectFundSort(option: FundSortOption) {
        if (selectedFundSort.value == option) {
            if (option == FundSortOption.CUSTOM) return
            selectedFundSortAscending.value = !selectedFundSortAscending.value
        } else {
            selectedFundSort.value = option
            // A newly chosen sort starts descending, except the custom order, which starts
            // ascending and never flips.
            selectedFundSortAscending.value = option == FundSortOption.CUSTOM
        }
    }

    fun setFundEstimationEnabled(enabled: Boolean) {
        fundEstimationEnabled.value = enabled
    }

    fun updateWatchSearch(keyword: String) {
        watchSearchInput.value = keyword
        watchSearchJob?.cancel()
        watchSearchResults.clear()
        val trimmed = keyword.trim()
        // The type is captured now, so changing it during the delay does not affect this search.
        val currentType = watchSearchType.value
        if (trimmed.isBlank()) {
            watchSearchLoading.value = false
            return
        }

        // Debounced search; year returns are filled in after the results are shown
        watchSearchJob = viewModelScope.launch {
            try {
                // A new keystroke cancels this job during the wait, so only input left unchanged
                // for 450 ms is searched.
                delay(450)
                watchSearchLoading.value = true
                val results = repository.searchWatchlist(trimmed, currentType)
                watchSearchResults.clear()
                watchSearchResults.addAll(results)
                // Loading ends before enrichment so results show while year returns are still
                // being filled in.
                watchSearchLoading.value = false
                enrichWatchSearchYearReturns(trimmed, currentType, results)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                watchSearchLoading.value = false
            }
        }
    }

    fun refreshWatchQuotes() {
        repository.refreshTrackedIndices()
    }

    fun updateHolding(code: String, shares: Double, cost: Double) {
        viewModelScope.launch {
            repository.updateHolding(code, shares, cost)
        }
    }

    fun clearHoldingsForCode(code: String) {
        viewModelScope.launch {
            repository.removeFundHolding(code)
        }
    }

    fun exportPortfolioToCsv(): String {
        val headers = "代码,名称,份额,成本价"
        val rows = holdings.mapNotNull { holding ->
            val fund = visibleFunds().find { it.code == holding.fundCode }
            fund?.let { "${it.code},${it.name},${"%.4f".format(holding.shares)},${"%.4f".format(holding.costPrice)}" }
        }
        return "$headers\n" + rows.joinToString("\n")
    }

    fun importPortfolioFromCsv(csvContent: String) {
        viewModelScope.launch {
            val items = parseCsvHoldings(csvContent)

            Log.d("PORTFOLIO_IMPORT", "items = $items")
            if (items.isEmpty()) return@launch

            val existingCodes = funds
                .map { it.code }
                .toMutableSet()

            val missingCodes = items
                .map { it.code }
                .filter { it !in existingCodes }
                .distinct()

            // 并行添加
            coroutineScope {
                missingCodes.forEach { code ->
                    launch {
                        repository.addCustomFundTemp(code)
                        existingCodes.add(code)
                    }
                }
            }

            if (missingCodes.isNotEmpty()) {
                val fetched = repository.fetchLatestFunds()

                missingCodes.forEach { code ->
                    repository.mergeCustomFund(code, fetched)
                }
            }

            // Every row updates a holding, including funds already tracked; if a code repeats, its
            // later row is applied last.
            items.forEach { item ->
                repository.updateHoldingImport(
                    code = item.code,
                    shares = item.amount,
                    costPrice = item.costPrice,
                    holdingProfit = item.holdingProfit,
                    holdingRate = item.holdingRate
                )
            }
        }
    }

    private fun parseCsvHoldings(csvContent: String): List<CsvHoldingImport> {
        // A leading byte order mark would otherwise stick to the first header name and stop it
        // matching.
        val lines = csvContent
            .removePrefix("\uFEFF")
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()

        // The first non-blank line is always the header, and if two headers normalize alike the
        // later column wins.
        val headerMap = lines.first()
            .splitCsvLine()
            .mapIndexed { index, header -> normalizePortfolioHeader(header) to index }
            .toMap()

        // Aliases are tried in the given order and the first one present in the header wins; an
        // empty cell counts as missing.
        fun valueAt(row: List<String>, vararg names: String): String? {
            val index = names
                .firstNotNullOfOrNull { name -> headerMap[normalizePortfolioHeader(name)] }
                ?: return null
            return row.getOrNull(index)?.trim()?.takeIf { it.isNotBlank() }
        }

        return lines.drop(1).mapNotNull { line ->
            val row = line.splitCsvLine().map { it.trim() }
            // Only digits are kept and short codes are left-padded, so "1234" becomes "001234";
            // more than six digits fails the regex and the row is skipped.
            val code = valueAt(row, "基金代码", "代码", "code", "fundCode")
                ?.filter { it.isDigit() }
                ?.padStart(6, '0')
                ?.takeIf { it.matches(fundCodeRegex) }
                ?: return@mapNotNull null

            // A row without parseable shares is dropped, while a missing cost falls back to 0.0
            // and a missing profit or rate stays null.
            val shares = valueAt(row, "持仓份额", "份额", "持有份额", "shares", "amount")
                ?.toDoubleOrNull()
                ?: return@mapNotNull null
            val costPrice = valueAt(row, "成本价", "持仓成本", "成本", "costPrice", "cost")
                ?.toDoubleOrNull()
                ?: 0.0
            val profit = valueAt(row, "持有金额", "持仓盈亏", "盈亏", "holdingProfit", "profit")
                ?.toDoubleOrNull()
            val rate = valueAt(row, "持有收益率", "持仓盈亏率", "收益率", "holdingRate", "rate")
                ?.toDoubleOrNull()
            val name = valueAt(row, "基金名称", "名称", "name").orEmpty()

            CsvHoldingImport(
                code = code,
                amount = shares,
                costPrice = costPrice,
                holdingProfit = profit,
                holdingRate = rate,
                name = name
            )
        }
    }

    private fun String.splitCsvLine(): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var index = 0
        while (index < length) {
            val char = this[index]
            when {
                // Inside quotes a doubled quote is an escaped literal quote, so both characters
                // are consumed and one is kept: the line a,"b,c","d""e" splits into a, b,c and
                // d"e.
                char == '"' && quoted && index + 1 < length && this[index + 1] == '"' -> {
                    current.append('"')
                    index++
                }
                char == '"' -> quoted = !quoted
                char == ',' && !quoted -> {
                    values += current.toString()
                    current.setLength(0)
                }
                else -> current.append(char)
            }
            index++
        }
        // The last field is always appended, so "a," gives two values with the second empty, and
        // an empty line gives one empty value.
        values += current.toString()
        return values
    }

    /**
     * Both sides of a lookup go through this, so "Cost Price" and "costPrice" both become
     * "costprice"; ASCII and full-width parentheses are dropped too.
     */
    private fun normalizePortfolioHeader(header: String): String {
        return header
            .trim()
            .lowercase()
            .replace(" ", "")
            .replace("(", "")
            .replace(")", "")
            .replace("（", "")
            .replace("）", "")
    }

    data class CsvHoldingImport(
        val code: String,
        val amount: Double,
        val costPrice: Double = 0.0,
        val holdingProfit: Double? = null,
        val holdingRate: Double? = null,
        val name: String = ""
    )
    private companion object {
        val fundCodeRegex = Regex("""\d{6}""")
    }
}
