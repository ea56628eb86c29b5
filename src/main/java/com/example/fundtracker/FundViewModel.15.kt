package com.example.fundtracker

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.data.api.ApiCapability
import com.example.fundtracker.data.api.ApiRuntimeConfig
import com.example.fundtracker.data.api.ApiStatus
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchlistItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FundViewModel(application: Application) : ViewModel() {
    private val repository = FundRepository()

    private val prefs = application.getSharedPreferences("fund_prefs", Context.MODE_PRIVATE)

    /**
     * The stored limit is clamped to 0..200 (default 30), so a corrupt or out-of-range preference
     * can't give a negative or huge quota.
     */
    private var aiDailyLimit = mutableStateOf(
        prefs.getInt("ai_screenshot_import_daily_limit", 30).coerceIn(0, 200)
    )
    val funds = mutableStateListOf<FundEntry>()
    private val indexConfigs = mutableStateListOf<IndexConfig>().apply {
        addAll(MarketWatchRepository.loadIndexConfigs(application))
    }
    val suggestions = mutableStateListOf<String>()
    private val nameSearchResultsMap = mutableStateMapOf<String, List<NameSearchResult>>()
    private val nameSearchLoadingMap = mutableStateMapOf<String, Boolean>()
    private val nameSearchJobs = mutableMapOf<String, Job>()
    private val showAddDialog = mutableStateOf(false)
    private val pendingFundCode = mutableStateOf("")
    private val pendingFundName = mutableStateOf("")
    private val pendingFundType = mutableStateOf("")

    private val watchlistItems = mutableStateListOf<WatchlistItem>()
    private val watchSearchInput = mutableStateOf("")
    private val watchSearchResults = mutableStateListOf<WatchSearchResult>()
    private val watchSearchLoading = mutableStateOf(false)
    private var watchSearchJob: Job? = null
    private val watchSortKey = mutableStateOf(
        prefs.getString("market_watch_sort_key", "custom") ?: "custom"
    )

    private val updateAutoCheckEnabled = mutableStateOf(
        prefs.getBoolean("update_auto_check_enabled", false)
    )

    fun addPendingFundWithoutHolding() {
        val code = pendingFundCode.value
        val name = pendingFundName.value
        val fundType = pendingFundType.value
        // The dialog closes even when the code is blank or already listed, and a blank code is
        // dropped without a message.
        showAddDialog.value = false
        if (code.isBlank()) return
        if (funds.any { it.code == code }) {
            showMessage("该基金已在首页列表中")
            return
        }
        viewModelScope.launch {
            try {
                loading.value = true
                val estimationEnabled = fundEstimationEnabled.value
                val entry = FundEntry(code = code, name = name, type = fundType)
                val est = repository.fetchEstimate(code, estimationEnabled)
                // A null estimate still adds the fund, just without estimated values.
                val updatedEntry = est?.let { buildUpdatedEntry(entry, it) } ?: entry
                funds.add(updatedEntry)
                appendFundToCustomOrder(code)
                ensureFundInWatchlist(updatedEntry)
                holdings.add(FundHolding(code))
                calculateTotalProfit()
                // The input and suggestions are cleared only after a successful add, so a failure
                // leaves them for a retry.
                inputCode.value = ""
                suggestions.clear()
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("添加基金失败，请稍后重试")
            } finally {
                loading.value = false
            }
        }
    }

    fun addWatchlistItem(result: WatchSearchResult) {
        val exists = watchlistItems.any {
            // A search result with no secid matches any saved item of the same type and code, so
            // it is treated as already added whatever that item's secid is.
            it.type == result.type && it.code == result.code && (it.secid == result.secid || result.secid.isNullOrBlank())
        }
        if (exists) {
            showMessage("已在自选中")
            return
        }
        // The new item goes after the highest existing order. An empty list yields order 0.
        val next = WatchlistItem(
            type = result.type,
            code = result.code,
            name = result.name,
            secid = result.secid,
            market = result.market,
            order = (watchlistItems.maxOfOrNull { it.order } ?: -1) + 1
        )
        watchlistItems.add(next)
        saveWatchlist()
        ensureWatchQuotePlaceholders()
        showMessage("已添加到自选")
        refreshWatchlist()
    }

    fun aiHoldingImportPrompt(): String = """
        提取截图中的基金持仓，用紧凑JSON返回（仅JSON，不要任何额外文字）：

        {"items":[{"n":"基金名称","c":"6位代码","a":持有金额,"p":持有收益,"r":收益率,"t":成本价}]}

        规则：
        - c（基金代码）取不到留空 ""
        - 所有数字去掉逗号和货币符号，只保留数字和小数点
        - 每只基金一条记录
        - 截图里没识别到任何基金就返回 {"items":[]}
    """.trimIndent()

    fun aiScreenshotImportConfigured(): Boolean = isAiScreenshotImportConfigured()

    fun aiScreenshotImportDailyLimit(): Int = aiDailyLimit.value

    fun aiScreenshotImportRemaining(): Int {
        val limit = aiScreenshotImportDailyLimit()
        // A limit of 0 disables the feature: this returns 0 before any usage reset or read.
        if (limit <= 0) return 0
        // The reset runs before the usage count is read, so the result uses the refreshed count.
        resetAiScreenshotUsageIfNeeded()
        val usage = prefs.getInt("ai_screenshot_import_usage_count", 0)
        // Usage can exceed a lowered limit (e.g. limit 30, usage 35), so the result is floored at
        // 0 rather than going negative.
        return (limit - usage).coerceAtLeast(0)
    }

    fun apiStatusSnapshot(): Map<ApiCapability, ApiStatus> = ApiRuntimeConfig.statusSnapshot()

    fun availableIndexCandidates(): List<IndexConfig> {
        // Only disabled indexes are offered, ordered by category and then by name.
        return indexConfigs
            .filterNot { it.enabled }
            .sortedWith(compareBy<IndexConfig> { it.category }.thenBy { it.name })
    }

    fun checkAppUpdate(manual: Boolean) {
        if (manual && "https://updates.example/update.json".isBlank()) {
            showMessage("更新地址未配置")
            return
        }
        // Automatic checks return silently when disabled. Only manual checks report a missing
        // address.
        if (!manual) {
            val enabled = updateAutoCheckEnabled.value
            if (!enabled || "https://updates.example/update.json".isBlank()) return
        }
        viewModelScope.launch { checkAppUpdateSuspend(manual) }
    }

    fun clearLocalCache() {
        repository.clearCache()
        suggestions.clear()
        showMessage("缓存已清除")
    }

    fun clearNameSearch(candidateId: String? = null) {
        if (candidateId != null) {
            // A null id cancels and clears every candidate's search. Otherwise only that
            // candidate's job, results and loading flag are removed.
            nameSearchJobs[candidateId]?.cancel()
            nameSearchJobs.remove(candidateId)
            nameSearchResultsMap.remove(candidateId)
            nameSearchLoadingMap.remove(candidateId)
        } else {
            nameSearchJobs.values.forEach { it.cancel() }
            nameSearchJobs.clear()
            nameSearchResultsMap.clear()
            nameSearchLoadingMap.clear()
        }
    }

    fun clearWatchSearch() {
        watchSearchJob?.cancel()
        watchSearchInput.value = ""
        watchSearchResults.clear()
        watchSearchLoading.value = false
    }

    fun clearWatchSort() {
        watchSortKey.value = "custom"
        prefs.edit().putString("market_watch_sort_key", "custom").apply()
    }
}
