package com.example.fundtracker

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.FundClassification
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundSpecialTag
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchFundFilter
import kotlinx.coroutines.launch

class FundViewModel : ViewModel() {
    private val repository = FundRepository()

    val funds = mutableStateListOf<FundEntry>()

    private val indexConfigs = mutableStateListOf<IndexConfig>()

    private val totalCost = mutableStateOf(0.0)

    private val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()

    /**
     * Parses an imported amount, keeping its sign. Only plain numbers such as "+1,200.00"
     * are accepted once thousands separators and currency marks are stripped.
     */
    private fun String.toStrictSignedImportDoubleOrNull(): Double? {
        // Commas are removed wherever they appear, so "1,2,3" is read as 123.
        val normalized = trim()
            .replace(",", "")
            .replace("¥", "")
            .replace("￥", "")
            .replace("元", "")
            .replace("＋", "+")
            .replace("－", "-")
            .replace("−", "-")
        if (!normalized.matches(Regex("[+-]?\\d+(?:\\.\\d+)?"))) return null
        return normalized.toDoubleOrNull()
    }

    private fun String.trimPipeEdges(): String {
        var start = 0
        var end = length
        // A string made only of '|' comes back empty.
        while (start < end && this[start] == '|') start++
        while (end > start && this[end - 1] == '|') end--
        return substring(start, end)
    }

    private fun updateHoldingValuation(holding: FundHolding, entry: FundEntry) {
        val valuationNav = entry.valuationNav.toDoubleOrNull() ?: 0.0
        val lastNav = entry.lastNav.toDoubleOrNull() ?: 0.0

        // An unparsable or zero NAV reads as 0.0 and counts as absent, so the previous
        // yesterdayValue stays.
        if (lastNav > 0.0 && holding.shares > 0.0) {
            holding.yesterdayValue = lastNav * holding.shares
        }

        when {
            valuationNav > 0.0 && holding.shares > 0.0 -> {
                holding.currentValue = valuationNav * holding.shares
            }
            // With no usable valuation, a holding without a positive current value falls back to
            // its total cost for both values. An existing positive value is kept as it is.
            holding.currentValue <= 0.0 && holding.cost > 0.0 && holding.shares > 0.0 -> {
                val totalCost = holding.totalCost
                holding.currentValue = totalCost
                holding.yesterdayValue = totalCost
            }
        }
    }

    private fun updateScreenshotCandidateFailure(id: String, reason: String) {
        val index = screenshotImportCandidates.indexOfFirst { it.id == id }
        if (index >= 0) {
            screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(
                isFailed = true,
                codeUncertain = screenshotImportCandidates[index].codeUncertain || reason.contains("代码"),
                reason = reason
            )
        }
    }
    private fun watchFundFilterMatches(filter: WatchFundFilter, profile: FundClassification): Boolean {
        return when (filter) {
            // HELD is never matched from the classification alone.
            WatchFundFilter.HELD -> false
            WatchFundFilter.OVERSEAS -> FundSpecialTag.OVERSEAS in profile.tags || profile.type == FundTypeFilter.GLOBAL
            WatchFundFilter.QDII -> FundSpecialTag.QDII in profile.tags
            WatchFundFilter.MONEY -> FundSpecialTag.MONEY in profile.tags
            WatchFundFilter.BOND -> profile.type == FundTypeFilter.BOND
            WatchFundFilter.GOLD -> profile.type == FundTypeFilter.GOLD
            WatchFundFilter.FOF -> FundSpecialTag.FOF in profile.tags
            WatchFundFilter.LINKED -> FundSpecialTag.LINKED in profile.tags
            WatchFundFilter.LOF -> FundSpecialTag.LOF in profile.tags
            WatchFundFilter.ETF -> FundSpecialTag.ETF in profile.tags
            WatchFundFilter.INDEX -> profile.type == FundTypeFilter.INDEX
            WatchFundFilter.EQUITY -> profile.type == FundTypeFilter.EQUITY
        }
    }

    private fun watchItemKey(code: String, secid: String): String {
        // A blank secid keys the item by code alone. Otherwise the key is "code|secid", so one
        // code can appear once per secid.
        return secid.takeIf { it.isNotBlank() }?.let { "$code|$it" } ?: code
    }

    private fun List<String>.windowAround(index: Int, before: Int, after: Int): List<String> {
        // Both ends are clamped to the list. For example, index 1, before 3, after 2 on ten items
        // gives items 0 through 3.
        return subList((index - before).coerceAtLeast(0), (index + after + 1).coerceAtMost(size))
    }

    fun addFund(codeRaw: String, name: String) {
        val code = codeRaw.trim()
        if (code.isEmpty()) return
        if (funds.any { it.code == code }) {
            showMessage("该基金已在首页列表中")
            return
        }

        viewModelScope.launch {
            try {
                loading.value = true
                val estimate = repository.fetchEstimate(code, fundEstimationEnabled.value)
                // A missing estimate is accepted only when the caller supplied a name.
                if (estimate == null && name.isBlank()) {
                    showMessage("未找到对应基金，请检查基金代码或名称")
                    return@launch
                }

                val finalName = name.ifBlank { estimate?.name.orEmpty() }
                var newEntry = FundEntry(code, finalName)
                if (estimate != null) {
                    newEntry = buildUpdatedEntry(newEntry, estimate)
                }
                funds.add(newEntry)
                appendFundToCustomOrder(code)
                ensureFundInWatchlist(newEntry)
                holdings.add(FundHolding(code))
                calculateTotalProfit()
                suggestions.clear()
                inputCode.value = ""
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("添加基金失败，请稍后重试")
            } finally {
                // This also runs on the early return@launch, so loading never stays true.
                loading.value = false
            }
        }
    }

    fun addIndexConfig(secidRaw: String, nameRaw: String) {
        val secid = FundDatabase.normalizeIndexSecidInput(secidRaw)
        if (secid.isBlank()) {
            showMessage("请输入指数代码")
            return
        }

        val defaultConfig = FundDatabase.defaultIndexConfigs.firstOrNull { it.secid == secid }
        val name = nameRaw.trim().ifBlank { defaultConfig?.name ?: secid }
        val mutableConfigs = indexConfigs.toMutableList()
        // Stored secids are compared in migrated form, so an entry saved under an older form is
        // replaced rather than duplicated.
        val existingIndex = mutableConfigs.indexOfFirst { FundDatabase.migrateIndexSecid(it.secid) == secid }

        if (existingIndex >= 0) {
            mutableConfigs[existingIndex] = IndexConfig(secid, name, true)
        } else {
            mutableConfigs.add(IndexConfig(secid, name, true))
        }

        indexConfigs.clear()
        indexConfigs.addAll(FundDatabase.normalizeIndexConfigs(mutableConfigs))
        saveIndexConfigs()
        refreshMarketIndices()
        showMessage("指数已添加")
    }

}
