package com.example.fundtracker

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem
import kotlinx.coroutines.launch

class FundViewModel : ViewModel() {
    private val repository = FundRepository()
    private val prefs: SharedPreferences
    val funds = mutableStateListOf<FundEntry>()
    val holdings = mutableStateListOf<FundHolding>()
    val indexConfigs = mutableStateListOf<IndexConfig>()
    val showScreenshotImportDialog = mutableStateOf(false)
    val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()
    val showAddDialog = mutableStateOf(false)
    val pendingFundCode = mutableStateOf("")
    val pendingFundName = mutableStateOf("")
    val pendingFundType = mutableStateOf("")
    val holdingInputMode = mutableStateOf("")
    val holdingAmountInput = mutableStateOf("")
    val holdingSharesInput = mutableStateOf("")
    val holdingCostInput = mutableStateOf("")
    val userMessage = mutableStateOf<String?>(null)
    val showFundEstimationRiskDialog = mutableStateOf(false)
    private val showAiScreenshotImportRiskDialog = mutableStateOf(false)
    val watchlistItems = mutableStateListOf<WatchlistItem>()
    val watchFundQuotes = mutableStateListOf<WatchFundQuote>()
    val watchStockQuotes = mutableStateListOf<WatchStockQuote>()
    val showUpdateDialog = mutableStateOf(false)

    fun confirmAiScreenshotImportRisk() {
        // Acceptance is saved before the feature is enabled, so the risk prompt need not be shown
        // again.
        prefs.edit().putBoolean("ai_screenshot_import_risk_accepted", true).apply()
        showAiScreenshotImportRiskDialog.value = false
        setAiScreenshotImportEnabled(true)
    }

    fun dismissAiScreenshotImportRisk() {
        showAiScreenshotImportRiskDialog.value = false
    }

    fun confirmFundEstimationRisk() {
        prefs.edit().putBoolean("fund_estimation_risk_accepted", true).apply()
        showFundEstimationRiskDialog.value = false
        setFundEstimationEnabled(true)
    }

    fun dismissFundEstimationRisk() {
        showFundEstimationRiskDialog.value = false
    }

    fun dismissUpdateDialog() {
        showUpdateDialog.value = false
    }

    fun dismissScreenshotImportDialog() {
        showScreenshotImportDialog.value = false
        screenshotImportCandidates.clear()
        clearNameSearch()
    }

    /**
     * Only selected candidates that convert to an import row are sent. Selected ones that don't
     * convert are silently left in the list.
     */
    fun confirmScreenshotImport() {
        val selectedPairs = screenshotImportCandidates
            .filter { it.selected }
            .mapNotNull { candidate ->
                toCsvHoldingImportOrNull(candidate)?.let { candidate to it }
            }
        if (selectedPairs.isEmpty()) {
            showMessage("请至少选择一条包含基金名称或代码的记录")
            return
        }

        viewModelScope.launch {
            loading.value = true
            try {
                // Results come back in the same order as selectedPairs, so each result is matched
                // to its candidate by index.
                val importResults = applyHoldingImportsDetailed(selectedPairs.map { it.second })
                val importedIds = importResults.mapIndexedNotNull { index, result ->
                    if (result.success) selectedPairs.getOrNull(index)?.first?.id else null
                }.toSet()
                for ((index, result) in importResults.withIndex()) {
                    if (result.success) continue
                    // Failed candidates stay in the dialog with a reason so the user can correct
                    // them. Blank reasons fall back to a generic text.
                    val candidateId = selectedPairs.getOrNull(index)?.first?.id ?: continue
                    updateScreenshotCandidateFailure(
                        candidateId = candidateId,
                        reason = result.reason.ifBlank { "导入失败" }
                    )
                }
                screenshotImportCandidates.removeAll { it.id in importedIds }
                // The dialog closes only when nothing is left, including unselected candidates.
                // For example, 3 selected with 1 failure keeps the dialog open showing that one.
                if (screenshotImportCandidates.isEmpty()) {
                    showScreenshotImportDialog.value = false
                }
                val importedCount = importResults.count { it.success }
                val failureCount = importResults.size - importedCount
                showMessage(
                    if (failureCount > 0) {
                        "已导入 $importedCount 条持仓，$failureCount 条仍需确认"
                    } else {
                        "已导入 $importedCount 条持仓"
                    }
                )
            } finally {
                loading.value = false
            }
        }
    }

    fun confirmAddFund() {
        val code = pendingFundCode.value.trim()
        if (code.isEmpty()) return
        // A duplicate code just closes the dialog, with no message and no change.
        if (funds.any { it.code == code }) {
            showAddDialog.value = false
            return
        }

        // Copy the dialog inputs before hiding it and launching, so the coroutine works with the
        // values as they were at confirm time.
        val fundName = pendingFundName.value
        val fundType = pendingFundType.value
        val holdingMode = holdingInputMode.value
        val pendingAmountInput = holdingAmountInput.value
        val pendingSharesInput = holdingSharesInput.value
        val pendingCostInput = holdingCostInput.value
        showAddDialog.value = false

        viewModelScope.launch {
            loading.value = true
            try {
                var newEntry = FundEntry(code, fundName, fundType)
                // A null estimate still adds the fund, using only the code, name and type entered.
                val realTime = repository.fetchEstimate(code, fundEstimationEnabled.value)
                if (realTime != null) {
                    newEntry = buildUpdatedEntry(newEntry, realTime)
                }

                // 在构建 SnapshotStateList 项之前完成类型推断。
                if (newEntry.fundTypeFilter == null) {
                    newEntry.fundTypeFilter = FundDatabase.classifyFund(newEntry)
                }
                val holding = buildHoldingFromInput(
                    code = code,
                    holdingMode = holdingMode,
                    amountInput = pendingAmountInput,
                    sharesInput = pendingSharesInput,
                    costInput = pendingCostInput,
                    fundEntry = newEntry
                )
                // The fund is listed, ordered and watched before its holding is added and valued.
                funds.add(newEntry)
                appendFundToCustomOrder(code)
                ensureFundInWatchlist(newEntry)
                holdings.add(holding)
                updateHoldingValuation(holding, newEntry)
                // The holding is written back as a new instance once valuation is done.
                replaceHolding(holding.copy())
                calculateTotalProfit()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading.value = false
            }
        }
    }

    fun deleteFund(codeRaw: String) {
        val normalizedCode = codeRaw.trim()
        if (normalizedCode.isEmpty()) return
        deleteFunds(setOf(normalizedCode))
    }

    fun deleteFunds(codeValues: Set<String>) {
        // Codes are trimmed, blanks dropped and duplicates merged. An empty result changes
        // nothing.
        val normalizedCodes = codeValues.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (normalizedCodes.isEmpty()) return
        val removed = funds.removeAll { containsFundCode(normalizedCodes, it) }
        // Holdings and custom order are cleaned even when no fund matched. Profit and the message
        // follow only a real removal.
        holdings.removeAll { isFundInSet(normalizedCodes, it) }
        removeFundsFromCustomOrder(normalizedCodes)
        if (!removed) return
        calculateTotalProfit()
        // The count shown is the number of requested codes, not the number actually removed.
        showMessage(if (normalizedCodes.size > 1) "已删除 ${normalizedCodes.size} 只基金" else "已删除基金")
    }

    fun deleteWatchlistItem(item: WatchlistItem) {
        // Persist and drop cached quotes only when an item was really removed.
        val removed = watchlistItems.removeAll { it.isSameWatchlistItem(item) }
        if (!removed) return
        saveWatchlist()
        watchFundQuotes.removeAll { it.matchesFundQuote(item) }
        watchStockQuotes.removeAll { it.matchesStockQuote(item) }
        showMessage("已移出自选")
    }

    fun deleteWatchlistItems(type: WatchItemType, keys: Set<String>) {
        if (keys.isEmpty()) return
        val removed = watchlistItems.removeAll { it.isWatchlistItemInSet(type, keys) }
        if (!removed) return
        normalizeWatchlistOrder()
        if (type == WatchItemType.FUND) {
            watchFundQuotes.removeAll { it.isFundWatched(keys) }
        } else {
            watchStockQuotes.removeAll { it.containsWatchStock(keys) }
        }
        // This reports the number of keys passed in, which can exceed the number of items removed.
        showMessage("已移出 ${keys.size} 项自选")
    }

    fun deleteWatchlistSearchResult(result: WatchSearchResult) {
        // Matches are captured before removal, so their quotes can still be found and cleared
        // afterwards.
        val matchingItems = watchlistItems.filter { it.matchesWatchSearchResult(result) }
        if (matchingItems.isEmpty()) return
        watchlistItems.removeAll { it.matchesSearchResultItem(result) }
        normalizeWatchlistOrder()
        matchingItems.forEach { item ->
            if (item.type == WatchItemType.FUND) {
                watchFundQuotes.removeAll { it.matchesWatchFundQuote(item) }
            } else {
                watchStockQuotes.removeAll { it.matchesWatchStockQuote(item) }
            }
        }
        showMessage("已移出自选")
    }

    fun deleteIndexConfig(secidRaw: String) {
        val normalizedSecid = FundDatabase.normalizeIndexSecidInput(secidRaw)
        val updatedConfigs = indexConfigs.map {
            // Stored secids are migrated before comparing, so older forms still match the
            // normalized input. A match is disabled, not removed.
            if (FundDatabase.migrateIndexSecid(it.secid) == normalizedSecid) {
                it.copy(enabled = false)
            } else {
                it
            }
        }
        indexConfigs.clear()
        indexConfigs.addAll(FundDatabase.normalizeIndexConfigs(updatedConfigs))
        saveIndexConfigs()
        refreshMarketIndices()
    }

    fun consumeUserMessage() {
        userMessage.value = null
    }

    /**
     * A blank version name is shown as "--".
     */
    fun currentAppVersion(): String = appVersionName().ifBlank { "--" }

}
