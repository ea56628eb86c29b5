package com.example.fundtracker

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchlistItem
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class FundViewModel : ViewModel() {
    private val repository = FundRepository()
    private val rankingsMap = mutableMapOf<String, List<RankingItem>>()
    private val marketIndexDataMap = mutableMapOf<String, List<IndexData>>()
    private val indexConfigs = mutableListOf<IndexConfig>()
    val screenshotImportCandidates = mutableListOf<ScreenshotImportCandidate>()
    private val watchlistItems = mutableListOf<WatchlistItem>()
    private var autoRefreshJob: Job? = null
    private var searchJob: Job? = null
    private val nameSearchJobs = mutableMapOf<String, Job>()

    fun importPastedHoldingText(rawText: String) {
        if (rawText.isBlank()) {
            showMessage("请先粘贴 AI 识别结果")
            return
        }
        viewModelScope.launch {
            try {
                loading.value = true
                val items = repository.parseAiScreenshotImportItems(rawText)
                if (items.isEmpty()) {
                    showMessage("未识别到可导入持仓，请检查粘贴内容是否为 JSON 格式")
                    return@launch
                }
                val candidates = toScreenshotImportCandidates(items)
                // A new paste replaces all earlier candidates instead of adding to them.
                screenshotImportCandidates.clear()
                screenshotImportCandidates.addAll(candidates)
                showScreenshotImportDialog.value = true
                showMessage("已解析 ${candidates.size} 只基金，请确认后导入")
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("解析失败，请确认复制的是完整 JSON（含 {\"items\":[...]}）")
            } finally {
                loading.value = false
            }
        }
    }

    fun importSingleScreenshotCandidate(id: String) {
        val candidate = screenshotImportCandidates.find { it.id == id } ?: return
        // Stops before any loading state changes when the candidate has neither a usable name nor
        // a code.
        val holding = candidate.toCsvHoldingImportOrNull() ?: run {
            updateScreenshotCandidateFailure(id, "缺少基金名称或代码")
            showMessage("缺少基金名称或代码")
            return
        }
        viewModelScope.launch {
            try {
                loading.value = true
                val detail = applyHoldingImportsDetailed(listOf(holding)).firstOrNull()
                if (detail?.success == true) {
                    // A candidate is removed only after a successful import. A failed one stays in
                    // the list with its reason so it can be retried.
                    screenshotImportCandidates.removeAll { it.id == id }
                    // The dialog closes once the last candidate has been imported.
                    if (screenshotImportCandidates.isEmpty()) {
                        showScreenshotImportDialog.value = false
                    }
                    showMessage("已导入 1 条持仓")
                } else {
                    val reason = detail?.reason.orEmpty().ifBlank { "导入失败" }
                    updateScreenshotCandidateFailure(id, reason)
                    showMessage(reason)
                }
            } finally {
                loading.value = false
            }
        }
    }

    fun loadFundDetailExtras(codeRaw: String) {
        val code = codeRaw.trim()
        if (code.isEmpty()) return
        viewModelScope.launch {
            try {
                fundDetailLoading.value = true
                val perf = async(Dispatchers.IO) { fetchPerformanceSeries(code) }
                val portfolio = async(Dispatchers.IO) { fetchPortfolioDetails(code) }
                // perf is awaited first. If it throws, the portfolio result is not stored for this
                // code either.
                fundPerformanceSeries[code] = perf.await()
                fundPortfolioDetails[code] = portfolio.await()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fundDetailLoading.value = false
            }
        }
    }

    fun loadMarketData(market: String) {
        if (market == "自选") return
        if (!FundDatabase.marketIndices.containsKey(market)) return
        // Fetches only when rankings or index data for this market is not cached yet.
        if (rankingsMap.containsKey(market) && marketIndexDataMap.containsKey(market)) return
        viewModelScope.launch {
            fetchMarketData(market)
        }
    }

    fun moveIndexConfig(secidRaw: String, offset: Int) {
        val secid = FundDatabase.normalizeIndexSecidInput(secidRaw)
        val enabled = indexConfigs.filter { it.enabled }.toMutableList()
        val disabled = indexConfigs.filter { !it.enabled }
        // The stored secid is migrated before comparing, so older stored ids still match the
        // normalized input.
        val index = enabled.indexOfFirst { FundDatabase.migrateIndexSecid(it.secid) == secid }
        val targetIndex = index + offset
        if (index < 0 || targetIndex !in enabled.indices) return

        val item = enabled.removeAt(index)
        enabled.add(targetIndex, item)
        indexConfigs.clear()
        // Disabled configs always go after all enabled ones, and offset counts only enabled
        // positions.
        indexConfigs.addAll(enabled + disabled)
        saveIndexConfigs()
        refreshMarketIndices()
    }

    fun moveVisibleWatchItem(type: WatchItemType, key: String, visibleKeys: List<String>, offset: Int) {
        if (offset == 0 || visibleKeys.isEmpty()) return
        val visibleIndex = visibleKeys.indexOf(key)
        val targetVisibleIndex = visibleIndex + offset
        if (visibleIndex < 0 || targetVisibleIndex !in visibleKeys.indices) return

        val reordered = visibleKeys.toMutableList()
        reordered.add(targetVisibleIndex, reordered.removeAt(visibleIndex))
        // Positions are taken from the list ordered by sortOrder, so the rewritten sortOrder
        // values keep every non-visible item in its current place.
        val all = watchlistItems.sortedBy { it.sortOrder }.toMutableList()
        val visibleItems = all.filter { it.type == type && visibleKeys.contains(watchItemKey(it.code, it.secid)) }
        // Each slot held by a visible item receives the item that now belongs at that visible position
        visibleItems.forEachIndexed { index, item ->
            val allIndex = all.indexOfFirst { it.type == item.type && it.code == item.code && it.secid == item.secid }
            // For example, with visible keys [A, B] and offset 1, reordered is [B, A], so A's slot
            // in the full list gets B and B's slot gets A.
            val targetKey = reordered.getOrNull(index) ?: return@forEachIndexed
            visibleItems
                .firstOrNull { watchItemKey(it.code, it.secid) == targetKey }
                ?.let { visibleItem ->
                    if (allIndex >= 0) all[allIndex] = visibleItem
                }
        }

        watchlistItems.clear()
        // Renumbers sortOrder to 0..n-1, which also removes any gaps or duplicates left from
        // earlier saves.
        watchlistItems.addAll(all.mapIndexed { index, item -> item.copy(sortOrder = index) })
        saveWatchlist()
        clearWatchSort()
        ensureWatchQuotePlaceholders()
        refreshWatchlist()
    }

    override fun onCleared() {
        autoRefreshJob?.cancel()
        searchJob?.cancel()
        nameSearchJobs.values.forEach { it.cancel() }
        nameSearchJobs.clear()
        super.onCleared()
    }
}
