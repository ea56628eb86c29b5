package com.example.fundtracker

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.ScreenshotImportCandidate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FundViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FundRepository()
    private val prefs = application.getSharedPreferences("fund_tracker_data", Context.MODE_PRIVATE)

    // -- State --
    val funds = mutableStateListOf<FundEntry>()
    val holdings = mutableStateListOf<FundHolding>()
    private val customFundOrder = mutableStateListOf<String>()
    private val indexConfigs = mutableStateListOf<IndexConfig>()
    val suggestions = mutableStateListOf<FundEntry>()
    val suggestionsLoading = mutableStateOf(false)
    private val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()
    private var searchJob: Job? = null

    // -- Preferences / UI flags --
    private val homeSummaryAmountsHidden = mutableStateOf(prefs.getBoolean("home_summary_amounts_hidden", false))
    private val showHomePrivacyButton = mutableStateOf(prefs.getBoolean("home_privacy_button", true))
    private val rankingType = mutableStateOf(prefs.getString("market_ranking_type", "stock") ?: "stock")
    private val sortOrder = mutableStateOf(prefs.getString("market_sort_order", "desc") ?: "desc")
    private val watchSortKey = mutableStateOf(prefs.getString("market_watch_sort_key", "name") ?: "name")
    private val watchSortAscending = mutableStateOf(prefs.getBoolean("market_watch_sort_ascending", true))
    private val newsCategoryFilters = mutableStateOf<Set<String>>(emptySet())
    private val newsOnlyImportant = mutableStateOf(false)

    fun toggleHomeSummaryAmountsHidden() { val v = !homeSummaryAmountsHidden.value; homeSummaryAmountsHidden.value = v; prefs.edit().putBoolean("home_summary_amounts_hidden", v).apply() }
    fun toggleIndexConfig(secid: String) {
        val nSecid = FundDatabase.migrateIndexSecid(secid)
        val config = indexConfigs.firstOrNull { it.secid == nSecid }
        // An unknown secid changes nothing and triggers no save or refresh.
        if (config != null) { val idx = indexConfigs.indexOf(config); indexConfigs[idx] = config.copy(enabled = !config.enabled); saveIndexConfigs(); refreshMarketIndices() }
    }
    fun toggleMarketRankingType() { val v = if (rankingType.value == "stock") "sector" else "stock"; rankingType.value = v; prefs.edit().putString("market_ranking_type", v).apply() }
    fun toggleMarketSortOrder() { val v = if (sortOrder.value == "desc") "asc" else "desc"; sortOrder.value = v; prefs.edit().putString("market_sort_order", v).apply() }
    fun toggleNewsCategory(category: String) { val s = newsCategoryFilters.value.toMutableSet(); if (category in s) s.remove(category) else s.add(category); newsCategoryFilters.value = s; saveNewsCategoryFilters(s) }
    /**
     * Unlike the category filter, this flag is not written to prefs.
     */
    fun toggleNewsImportant() { newsOnlyImportant.value = !newsOnlyImportant.value }
    fun toggleShowHomePrivacyButton() { val v = !showHomePrivacyButton.value; showHomePrivacyButton.value = v; prefs.edit().putBoolean("home_privacy_button", v).apply() }
    fun toggleWatchSort(key: String) {
        // Same key flips ascending to descending; a new key starts descending
        val sameKey = watchSortKey.value == key
        val asc = sameKey && !watchSortAscending.value
        watchSortKey.value = key; watchSortAscending.value = asc
        prefs.edit().putString("market_watch_sort_key", key).putBoolean("market_watch_sort_ascending", asc).apply()
    }

    /**
     * Enabled configs follow the given order, enabled ones not listed keep their relative order
     * after them, and disabled configs go last.
     */
    fun updateEnabledIndexOrder(secidOrderRaw: List<String>) {
        val secidOrder = secidOrderRaw
            .map { FundDatabase.normalizeIndexSecidInput(it) }
            .filter { it.isNotBlank() }
            .distinct()
        // Fewer than two distinct valid secids cannot express an order, so nothing is saved or
        // refreshed.
        if (secidOrder.size < 2) return
        val enabled = indexConfigs.filter { it.enabled }
        val disabled = indexConfigs.filter { !it.enabled }
        val enabledMap = enabled.associateBy { FundDatabase.migrateIndexSecid(it.secid) }
        val ordered = secidOrder.mapNotNull { enabledMap[it] } + enabled.filter { FundDatabase.migrateIndexSecid(it.secid) !in secidOrder.toSet() }
        indexConfigs.clear()
        indexConfigs.addAll(ordered + disabled)
        saveIndexConfigs()
        refreshMarketIndices()
    }

    fun updateHoldingDetails(
        codeRaw: String,
        amountInput: String,
        sharesInput: String,
        costInput: String,
        primaryInput: String
    ) {
        val code = codeRaw.trim()
        if (code.isEmpty()) return
        viewModelScope.launch {
            try {
                loading.value = true
                // Returning here still runs finally, so loading is cleared.
                val entry = funds.find { it.code == code } ?: return@launch showMessage("基金不存在")
                val holding = holdings.find { it.fundCode == code } ?: FundHolding(code)
                applyHoldingInput(holding, entry, amountInput, sharesInput, costInput, primaryInput)
                updateHoldingValuation(holding, entry)
                // Copies are stored rather than the instances passed to the helpers above.
                replaceHolding(holding.copy()); replaceFundEntry(entry.copy())
                calculateTotalProfit()
                showMessage("持仓信息已更新")
                refreshFundNow(code)
            } catch (e: Exception) { e.printStackTrace(); showMessage("更新持仓失败，请检查输入后重试") } finally { loading.value = false }
        }
    }

    fun updateIndexConfigOrder(newConfigs: List<IndexConfig>) { indexConfigs.clear(); indexConfigs.addAll(FundDatabase.normalizeIndexConfigs(newConfigs)); saveIndexConfigs(); refreshMarketIndices() }
    fun updateScreenshotCandidate(
        id: String,
        code: String,
        name: String,
        amountInput: String,
        profitInput: String,
        costInput: String
    ) {
        val index = screenshotImportCandidates.indexOfFirst { it.id == id }
        // An unknown id is ignored.
        if (index < 0) return
        val normalizedCode = toEditableFundCode(code)
        val recognizedName = toPotentialFundName(cleanOcrLine(name)) ?: cleanOcrLine(name)
        // A manual edit clears the mismatch flag and error. Profit keeps its sign, while amount
        // and cost do not.
        screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(
            code = normalizedCode,
            name = recognizedName,
            amount = filterImportNumberText(amountInput),
            profitAmount = filterSignedImportNumberText(profitInput),
            costBasis = filterImportNumberText(costInput),
            isNameMismatch = false,
            isPossiblyMissed = normalizedCode.length != 6 && recognizedName.isBlank(),
            error = ""
        )
    }

    fun updateSuggestions(keyword: String) {
        // Cancelling and clearing first means a slower earlier search can never overwrite results
        // for the newer keyword.
        searchJob?.cancel(); suggestions.clear()
        if (keyword.isEmpty() || !repository.isValidFundSearchKeyword(keyword)) { suggestionsLoading.value = false; return }
        searchJob = viewModelScope.launch {
            // The 500 ms delay debounces typing. A cancel during it sends no request, and loading
            // turns on only after it.
            try { delay(500); suggestionsLoading.value = true; val r = repository.searchFunds(keyword); suggestions.clear(); suggestions.addAll(r) }
            catch (e: Exception) { e.printStackTrace() } finally { suggestionsLoading.value = false }
        }
    }

    /**
     * Visible codes refill only the slots that visible codes already hold in customFundOrder, so
     * hidden funds keep their positions. With order [A,B,C,D] and visible [C,A], the result is
     * [C,B,A,D].
     */
    fun updateVisibleFundCustomOrder(visibleCodesRaw: List<String>) {
        val visibleCodes = visibleCodesRaw.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // A single code cannot be reordered, so fewer than two leaves the order untouched.
        if (visibleCodes.size < 2) return
        normalizeFundCustomOrder(false)
        val validCodes = funds.map { it.code }
        val validSet = validCodes.toSet()
        val visibleValidSet = visibleCodes.filter { it in validSet }.toSet()
        if (visibleValidSet.size < 2) return

        val visibleReordered = visibleCodes.filter { it in visibleValidSet }.toMutableList()
        val merged = customFundOrder.map { code ->
            if (code in visibleValidSet && visibleReordered.isNotEmpty()) {
                visibleReordered.removeAt(0)
            } else {
                code
            }
        }.toMutableList()

        // Leftovers are visible funds missing from customFundOrder. Each is inserted at its index
        // in funds, clamped to the list end.
        visibleReordered.forEach { code ->
            val targetIndex = validCodes.indexOf(code).takeIf { it >= 0 } ?: merged.size
            merged.add(targetIndex.coerceIn(0, merged.size), code)
        }

        // Drops codes no longer in funds and duplicates, then appends any fund still absent, so
        // every fund appears exactly once.
        val finalOrder = merged.filter { it in validSet }.distinct() + validCodes.filter { it !in merged }
        customFundOrder.clear()
        customFundOrder.addAll(finalOrder)
        saveFundCustomOrder()
    }
}
