package com.example.fundtracker

import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.FundSortOption
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.RefreshIntervalRange
import com.example.fundtracker.model.WatchlistItem
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ab
import unnamed.ai1
import unnamed.f31
import unnamed.f52
import unnamed.tf3

class FundViewModel : ab() {

    private val gson = f31()

    private var autoRefreshJob: ai1? = null

    private val funds: tf3<FundEntry>

    private val holdings: tf3<FundHolding>

    private val prefs: SharedPreferences

    private suspend fun refreshFundsInBatch(entries: List<FundEntry>) {
        if (entries.isEmpty()) return
        // Keyed by code, so if the same code appears twice in entries, the later result wins.
        // Insertion order is kept.
        val updatedEntries = linkedMapOf<String, FundEntry>()
        val updatedHoldings = linkedMapOf<String, FundHolding>()
        entries.forEach { entry ->
            val estimate = repository.fetchEstimate(entry.code, fundEstimationEnabled.value, true)
                ?: return@forEach
            val updatedEntry = buildUpdatedEntry(entry, estimate)
            updatedEntries[updatedEntry.code] = updatedEntry
            // Only the first holding with this fund code is revalued. The copy is updated, not the
            // holding still in the list, and the list is replaced during the merge below.
            holdings.firstOrNull { it.fundCode == updatedEntry.code }?.let { holding ->
                val updatedHolding = holding.copy().also { updateHoldingValuation(it, updatedEntry) }
                updatedHoldings[updatedHolding.fundCode] = updatedHolding
            }
        }
        // If nothing was fetched, the lists stay untouched and the total profit is not
        // recalculated.
        if (updatedEntries.isEmpty() && updatedHoldings.isEmpty()) return
        if (updatedEntries.isNotEmpty()) {
            // Entries are replaced by code in place, so the existing order of funds is kept.
            val mergedFunds = funds.map { entry -> updatedEntries[entry.code] ?: entry }
            funds.clear()
            funds.addAll(mergedFunds)
        }
        if (updatedHoldings.isNotEmpty()) {
            // Holdings not present yet are appended after the existing ones.
            val existingCodes = holdings.map { it.fundCode }.toSet()
            val mergedHoldings = holdings.map { holding ->
                updatedHoldings[holding.fundCode] ?: holding
            } + updatedHoldings.values.filter { it.fundCode !in existingCodes }
            holdings.clear()
            holdings.addAll(mergedHoldings)
        }
        calculateTotalProfit()
    }

    private suspend fun refreshMarketIndicesNow(): Collection<MarketIndex> {
        val indices = repository.fetchMarketIndices(indexConfigs.q())
        val sorted = FundDatabase.sortHomeIndices(indices, indexConfigs.q())
        // An empty fetch leaves the previous indices on screen, but the empty result is still
        // returned.
        if (sorted.isNotEmpty()) {
            marketIndices.clear()
            marketIndices.addAll(sorted)
        }
        return sorted
    }

    private fun removeFundsFromCustomOrder(codes: Set<String>) {
        // Saves only when at least one code was actually removed.
        if (codes.isNotEmpty() && customFundOrder.removeAll { it in codes }) {
            saveFundCustomOrder()
        }
    }

    private fun replaceFundEntry(entry: FundEntry) {
        val index = funds.indexOfFirst { it.code == entry.code }
        // If the code is not in the list, nothing happens. This differs from replaceHolding, which
        // appends.
        if (index >= 0) {
            funds[index] = entry
        }
    }

    private fun replaceHolding(holding: FundHolding) {
        val index = holdings.indexOfFirst { it.fundCode == holding.fundCode }
        if (index >= 0) {
            holdings[index] = holding
        } else {
            holdings.add(holding)
        }
    }

    private fun resetAiScreenshotUsageIfNeeded() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // The default is an empty string, so on first use the date is stored and the count is set
        // to 0.
        if (prefs.getString("ai_screenshot_import_usage_date", "") != today) {
            prefs.edit()
                .putString("ai_screenshot_import_usage_date", today)
                .putInt("ai_screenshot_import_usage_count", 0)
                .apply()
        }
    }

    private suspend fun resolveImportedFundName(name: String): FundSearchResult? {
        // Queries are tried in order, and the first one that yields a match stops the search.
        // Every candidate is compared against the original name, not against the query.
        return toFundImportSearchQueries(name).firstNotNullOfOrNull { searchName ->
            repository.bestFundNameMatch(name, repository.searchFunds(searchName))
        }
    }

    private fun restartAutoRefreshLoop() {
        // Cancelling first keeps a single loop running. The interval is read once, so a new
        // interval only applies after another restart.
        autoRefreshJob?.cancel()
        val refreshSeconds = RefreshIntervalRange.normalize(refreshIntervalSeconds.value)
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                // The loop waits before its first refresh. For example, 30 seconds gives 30_000
                // ms.
                delay(refreshSeconds * 1_000L)
                refreshFunds(autoTrigger = true)
                // Each alert step is isolated, so one that fails does not skip the rest or end the
                // loop.
                runCatching { sendMarketAlertIfNeeded() }
                runCatching { sendWatchlistQuoteAlertsIfNeeded() }
                runCatching { sendRankingNewsAlertsIfNeeded() }
                runCatching { sendNewsBriefRefreshIfNeeded(refreshCache = false) }
                runCatching { verifyDueHistoricalQuoteSnapshots() }
            }
        }
    }

    private fun restoreLegacyPortfolioData() {
        val fundsJson = prefs.getString("funds", null)
        val holdingsJson = prefs.getString("holdings", null)
        if (fundsJson != null) {
            val fundsType = object : TypeToken<MutableList<FundEntry>>() {}.type
            funds.clear()
            funds.addAll(gson.k<MutableList<FundEntry>>(fundsJson, fundsType))
        }
        if (holdingsJson != null) {
            val holdingsType = object : TypeToken<MutableList<FundHolding>>() {}.type
            holdings.clear()
            holdings.addAll(gson.k<MutableList<FundHolding>>(holdingsJson, holdingsType))
        }
    }

    /**
     * If this returns false, funds and holdings are left unchanged, because parsing happens before
     * anything is cleared.
     */
    private fun restorePortfolioSnapshot(): Boolean {
        val raw = prefs.getString("portfolio_snapshot_v1", null) ?: return false
        return try {
            val snapshot = gson.j(raw, PortfolioSnapshot::class.java) ?: return false
            funds.clear()
            funds.addAll(snapshot.funds)
            holdings.clear()
            holdings.addAll(snapshot.holdings)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun saveFundCustomOrder() {
        prefs.edit().putString("home_fund_custom_order_v1", gson.s(customFundOrder.q())).apply()
    }

    private fun saveFundTypeFilters(key: String, filters: Set<FundTypeFilter>) {
        // An empty set is stored as "ALL", and savedFundTypeFilters reads it back as empty. For
        // example, {A, B} is stored as "A,B".
        val value = if (filters.isEmpty()) "ALL" else filters.joinToString(",") { it.name }
        prefs.edit()
            .putString(key, value)
            .apply()
    }

    private fun saveNewsCategoryFilters(filters: Set<String>) {
        prefs.edit()
            .putString("news_category_filters", filters.joinToString(","))
            .apply()
    }

    /**
     * The snapshot and the legacy keys are written in one edit, so they stay in step.
     */
    private fun savePortfolioData() {
        val snapshot = PortfolioSnapshot(funds = funds.q(), holdings = holdings.q())
        prefs.edit()
            .putString("portfolio_snapshot_v1", gson.s(snapshot))
            .putString("funds", gson.s(snapshot.funds))
            .putString("holdings", gson.s(snapshot.holdings))
            .apply()
    }

    private fun saveWatchReturnCache(key: String, values: Map<String, WatchPeriodReturnCache>) {
        prefs.edit().putString(key, gson.s(values)).apply()
    }

    private fun saveWatchlist() {
        prefs.edit().putString("market_watchlist_v1", gson.s(watchlistItems.q())).apply()
    }

    private fun savedFundSortAscending(): Boolean =
        prefs.getBoolean("home_fund_sort_ascending", true)

    private fun savedFundSortOption(): FundSortOption {
        val saved = prefs.getString("home_fund_sort", null)
        // A missing or unrecognised value falls back to CUSTOM.
        return FundSortOption.values().firstOrNull { it.name == saved } ?: FundSortOption.CUSTOM
    }

    private fun savedFundTypeFilters(key: String): Set<FundTypeFilter> {
        val saved = prefs.getString(key, null) ?: ""
        if (saved.isBlank() || saved == "ALL") return emptySet()
        // Unknown names and ALL itself are dropped, so ALL never appears in the returned set.
        return saved.split(",")
            .mapNotNull { item -> FundTypeFilter.values().firstOrNull { it.name == item.trim() } }
            .filterNot { it == FundTypeFilter.ALL }
            .toSet()
    }

    private fun savedNewsCategoryFilters(): Set<String> {
        val saved = prefs.getString("news_category_filters", null) ?: return emptySet()
        return saved.split(",").filter { it.isNotBlank() }.toSet()
    }

    private fun savedRankingType(): String {
        // Any value other than "stock" yields "sector".
        return when (prefs.getString("market_ranking_type", null)) {
            "stock" -> "stock"
            "sector" -> "sector"
            else -> "sector"
        }
    }

    private val repository = FundRepository()

    private val marketIndices: tf3<MarketIndex>

    private val indexConfigs: tf3<MarketIndexConfig>

    private val watchlistItems: tf3<WatchlistItem>

    private val customFundOrder: tf3<String>

    private val fundEstimationEnabled: f52<Boolean>

    private val refreshIntervalSeconds: f52<Int>
}
