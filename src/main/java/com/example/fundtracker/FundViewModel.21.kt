package com.example.fundtracker

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.AppThemeMode
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.FundSortOption
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.GainLossColorMode
import com.example.fundtracker.model.RefreshIntervalRange
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchFundFilter
import com.example.fundtracker.model.WatchItemType
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FundViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FundRepository()
    private val prefs = application.getSharedPreferences("fund_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val indexConfigs = mutableStateListOf<IndexConfig>()
    private val inputCode = mutableStateOf("")
    private val suggestions = mutableStateListOf<FundSearchResult>()
    val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()
    /**
     * Stored as comma-separated enum names; unknown names are dropped, and an empty result or any
     * parse failure falls back to {ALL}. Example: "ALL,BOGUS" gives {ALL}, and "BOGUS" alone also
     * gives {ALL}.
     */
    val selectedFundFilters = mutableStateOf<Set<FundTypeFilter>>(
        runCatching {
            prefs.getString("home_fund_filter", "ALL")
                .orEmpty()
                .split(",")
                .mapNotNull { name -> runCatching { FundTypeFilter.valueOf(name.trim()) }.getOrNull() }
                .toMutableSet()
                .ifEmpty { mutableSetOf(FundTypeFilter.ALL) }
        }.getOrDefault(mutableSetOf(FundTypeFilter.ALL))
    )
    private val selectedFundSort = mutableStateOf(runCatching { FundSortOption.valueOf(prefs.getString("home_fund_sort", FundSortOption.NONE.name).orEmpty()) }.getOrDefault(FundSortOption.NONE))
    private val selectedFundSortAscending = mutableStateOf(prefs.getBoolean("home_fund_sort_ascending", false))
    val newsLoading = mutableStateOf(false)
    private val showFundEstimationRiskDialog = mutableStateOf(false)
    private val showAiScreenshotImportRiskDialog = mutableStateOf(false)
    private val fundEstimationEnabled = mutableStateOf(prefs.getBoolean("fund_estimation_enabled", false))
    private val screenshotImportEnabled = mutableStateOf(prefs.getBoolean("screenshot_import_enabled", true))
    private val homeAmountsHidden = mutableStateOf(prefs.getBoolean("home_amounts_hidden", false))
    private val themeMode = mutableStateOf(runCatching { AppThemeMode.valueOf(prefs.getString("theme_mode", AppThemeMode.SYSTEM.name).orEmpty()) }.getOrDefault(AppThemeMode.SYSTEM))
    private val gainLossColorMode = mutableStateOf(runCatching {
        GainLossColorMode.valueOf(prefs.getString("gain_loss_color_mode", GainLossColorMode.RED_UP_GREEN_DOWN.name).orEmpty())
    }.getOrDefault(GainLossColorMode.RED_UP_GREEN_DOWN))
    /**
     * The interval is stored as a string. A missing or non-numeric value uses the default, and the
     * result is always passed through normalize.
     */
    private val refreshIntervalSeconds = mutableStateOf(RefreshIntervalRange.normalize(prefs.getString("refresh_interval", DEFAULT_REFRESH_INTERVAL_SECONDS.toString())?.toIntOrNull() ?: DEFAULT_REFRESH_INTERVAL_SECONDS))
    /**
     * An empty or unrecognised stored market falls back to the first option. "自选" is accepted even
     * though it is not a key of marketIndices.
     */
    private val selectedMarket = mutableStateOf(prefs.getString("market_selected", MARKET_OPTIONS.first()).orEmpty().ifEmpty { MARKET_OPTIONS.first() }.takeIf { market -> market == "自选" || FundDatabase.marketIndices.containsKey(market) } ?: MARKET_OPTIONS.first())
    private val watchSearchInput = mutableStateOf("")
    private val watchSearchResults = mutableStateListOf<WatchItem>()
    private val watchActiveType = mutableStateOf(runCatching { WatchItemType.valueOf(prefs.getString("market_watch_active_type", WatchItemType.FUND.name).orEmpty()) }.getOrDefault(WatchItemType.FUND))
    /**
     * This must be declared after watchActiveType, because the active type is its default when no
     * search type has been stored.
     */
    private val watchSearchType = mutableStateOf(runCatching { WatchItemType.valueOf(prefs.getString("market_watch_search_type", watchActiveType.value.name).orEmpty()) }.getOrDefault(watchActiveType.value))
    private val watchFundHeldOnly = mutableStateOf(prefs.getBoolean("market_watch_held_only", false))
    /**
     * Here the stored "ALL" means no filter and is read back as an empty set, not as a set holding
     * ALL. Unknown names are dropped without any fallback.
     */
    private val watchFundTypeFilters = mutableStateOf(
        prefs.getString("market_watch_fund_filter", "ALL")
            .takeUnless { it == "ALL" }
            ?.split(",")
            ?.mapNotNull { runCatching { WatchFundFilter.valueOf(it.trim()) }.getOrNull() }
            ?.toSet()
            ?: emptySet()
    )
    private val updatePromptEnabled = mutableStateOf(prefs.getBoolean("update_prompt_enabled", true))
    private val updateAutoCheckEnabled = mutableStateOf(prefs.getBoolean("update_auto_check_enabled", false))
    private val updateInAppInstallEnabled = mutableStateOf(prefs.getBoolean("update_in_app_install_enabled", true))
    private var newsLoaded = false

    fun refreshFundByCode(codeRaw: String) {
        val code = codeRaw.trim()
        // A blank code after trimming starts no refresh.
        if (code.isEmpty()) return
        viewModelScope.launch {
            try {
                // The finally block resets loading even when refreshFundNow throws.
                loading.value = true
                refreshFundNow(code)
            } catch (error: Exception) {
                error.printStackTrace()
                showMessage("刷新基金失败，请稍后重试")
            } finally {
                loading.value = false
            }
        }
    }

    fun refreshMarketData(showRefreshEffect: Boolean) {
        val market = selectedMarket.value
        // "自选" is refreshed through the watchlist path instead of the market-data path.
        if (market == "自选") {
            refreshWatchlist(showRefreshEffect)
            return
        }
        viewModelScope.launch { refreshMarketDataSuspend(showRefreshEffect, this@FundViewModel, market) }
    }

    fun refreshMarketIndices() {
        viewModelScope.launch {
            try {
                refreshMarketIndicesNow()
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    fun refreshNews(force: Boolean) {
        // A call is skipped while a fetch is in progress. force is not read here.
        if (newsLoading.value) return
        viewModelScope.launch {
            newsLoading.value = true
            try {
                val items = repository.fetchNews()
                // An empty fetch keeps the items already shown. The message appears only when
                // there is nothing to show.
                if (items.isNotEmpty()) { newsItems.clear(); newsItems.addAll(items); newsLoaded = true }
                else if (newsItems.isEmpty()) showMessage("资讯暂不可用，请稍后重试")
            } catch (error: Exception) {
                error.printStackTrace()
                if (newsItems.isEmpty()) showMessage("资讯暂不可用，请稍后重试")
            } finally {
                newsLoading.value = false
            }
        }
    }

    fun refreshWatchlist(showRefreshEffect: Boolean) {
        viewModelScope.launch {
            // The delay applies only when the refresh effect is shown. Otherwise the refresh
            // starts at once.
            if (showRefreshEffect) delay(160)
            refreshWatchlistSuspend(showRefreshEffect, this@FundViewModel)
        }
    }

    /**
     * Turning the feature off skips every check. Turning it on needs a configured service first,
     * then an accepted risk. Until the risk is accepted, only the dialog is shown and the setting
     * stays unchanged.
     */
    fun requestSetAiScreenshotImportEnabled(enabled: Boolean) {
        if (!enabled) {
            setAiScreenshotImportEnabled(false)
            return
        }
        if (!isAiScreenshotImportConfigured()) {
            showMessage("请先配置 AI 截图导入服务地址")
            return
        }
        if (!prefs.getBoolean("ai_screenshot_import_risk_accepted", false)) {
            showAiScreenshotImportRiskDialog.value = true
            return
        }
        setAiScreenshotImportEnabled(true)
    }

    /**
     * Turning this on before the risk has been accepted only opens the dialog, so the value stays
     * false.
     */
    fun requestSetFundEstimationEnabled(enabled: Boolean) {
        if (!enabled) {
            setFundEstimationEnabled(false)
            return
        }
        if (prefs.getBoolean("fund_estimation_risk_accepted", false)) {
            setFundEstimationEnabled(true)
        } else {
            showFundEstimationRiskDialog.value = true
        }
    }

    /**
     * The schema version is written in the same edit as the configs, so the two are applied
     * together.
     */
    fun saveIndexConfigs() { prefs.edit().putString("index_configs", gson.toJson(indexConfigs.toList())).putInt("index_order_schema_version", 2).apply() }
    /**
     * Unknown markets and reselecting the current market are ignored, so no write happens.
     */
    fun selectMarket(market: String) { if ((market == "自选" || FundDatabase.marketIndices.containsKey(market)) && selectedMarket.value != market) { selectedMarket.value = market; prefs.edit().putString("market_selected", market).apply() } }
    /**
     * The input and suggestions are cleared after the dialog is opened with the chosen fund.
     */
    fun selectSuggestion(suggestion: FundSearchResult) { openAddDialog(suggestion.code, suggestion.shortName, suggestion.fundType); inputCode.value = ""; suggestions.clear() }

    fun setAllScreenshotCandidatesSelected(selected: Boolean) {
        for (index in screenshotImportCandidates.indices) {
            // Each element is replaced with a copy, so the state list registers the change.
            screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(selected = selected)
        }
    }

    fun setFundEstimationEnabled(enabled: Boolean) {
        if (fundEstimationEnabled.value == enabled) return
        fundEstimationEnabled.value = enabled
        prefs.edit().putBoolean("fund_estimation_enabled", enabled).apply()
        if (enabled) {
            showMessage("盘中估算实验功能已开启")
            refreshAll()
        } else {
            // Estimates are cleared and totals recalculated before the refresh, so the official
            // figures show without waiting for the network.
            clearFundEstimationAndRevalue()
            calculateTotalProfit()
            showMessage("盘中估算已关闭，仅显示官方净值数据")
            refreshAll()
        }
    }

    fun setGainLossColorMode(mode: GainLossColorMode) {
        if (gainLossColorMode.value == mode) return
        gainLossColorMode.value = mode
        prefs.edit().putString("gain_loss_color_mode", mode.key).apply()
        showMessage("涨跌颜色已切换为${mode.label}")
    }

    /**
     * The value is normalized before the comparison, so an out-of-range request that clamps to the
     * current value neither writes nor restarts the loop.
     */
    fun setRefreshIntervalSeconds(seconds: Int) {
        val normalized = RefreshIntervalRange.normalize(seconds)
        if (refreshIntervalSeconds.value == normalized) return
        refreshIntervalSeconds.value = normalized
        prefs.edit().putString("refresh_interval", normalized.toString()).apply()
        // The loop is restarted so the new interval takes effect.
        restartAutoRefreshLoop()
        showMessage("刷新频率已设置为${RefreshIntervalRange.label(normalized)}")
    }
    fun setScreenshotCandidateSelected(id: String, selected: Boolean) {
        // An unknown id is ignored.
        val index = screenshotImportCandidates.indexOfFirst { it.id == id }
        if (index >= 0) { screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(selected = selected) }
    }
    fun setScreenshotImportEnabled(enabled: Boolean) {
        if (screenshotImportEnabled.value == enabled) return
        screenshotImportEnabled.value = enabled
        prefs.edit().putBoolean("screenshot_import_enabled", enabled).apply()
        showMessage(if (enabled) "OCR 截图导入已开启" else "OCR 截图导入已关闭")
    }

    fun setSelectedFundFilters(filters: Set<FundTypeFilter>) {
        val normalized = normalizeFundTypeFilters(filters)
        if (selectedFundFilters.value == normalized) return
        selectedFundFilters.value = normalized
        saveFundTypeFilters("home_fund_filter", normalized)
    }
    fun setSelectedFundSort(sort: FundSortOption) { if (selectedFundSort.value != sort) { selectedFundSort.value = sort; prefs.edit().putString("home_fund_sort", sort.name).apply() } }
    fun setSelectedFundSortAscending(ascending: Boolean) { if (selectedFundSortAscending.value != ascending) { selectedFundSortAscending.value = ascending; prefs.edit().putBoolean("home_fund_sort_ascending", ascending).apply() } }
    fun setThemeMode(mode: AppThemeMode) { if (themeMode.value != mode) { themeMode.value = mode; prefs.edit().putString("theme_mode", mode.key).apply(); showMessage("${mode.label}已应用") } }
    /**
     * Enabling the check also schedules a check at once. Disabling it does not cancel one.
     */
    fun setUpdateAutoCheckEnabled(enabled: Boolean) { if (updateAutoCheckEnabled.value != enabled) { updateAutoCheckEnabled.value = enabled; prefs.edit().putBoolean("update_auto_check_enabled", enabled).apply(); showMessage(if (enabled) "自动检测更新已开启" else "自动检测更新已关闭"); if (enabled) scheduleStartupUpdateCheck() } }

    fun setUpdateInAppInstallEnabled(enabled: Boolean) {
        if (updateInAppInstallEnabled.value == enabled) return
        updateInAppInstallEnabled.value = enabled
        prefs.edit().putBoolean("update_in_app_install_enabled", enabled).apply()
        showMessage(if (enabled) "应用内下载安装已开启" else "将通过下载页更新")
    }
    fun setUpdatePromptEnabled(enabled: Boolean) { if (updatePromptEnabled.value != enabled) { updatePromptEnabled.value = enabled; prefs.edit().putBoolean("update_prompt_enabled", enabled).apply(); showMessage(if (enabled) "更新提示已开启" else "更新提示已关闭") } }

    fun setWatchActiveType(type: WatchItemType) {
        if (watchActiveType.value != type) {
            watchActiveType.value = type
            // Changing the active type also resets the search type, and both are saved in one
            // edit.
            watchSearchType.value = type
            prefs.edit().putString("market_watch_active_type", type.name).putString("market_watch_search_type", type.name).apply()
            // A non-blank query is searched again with the new type.
            if (watchSearchInput.value.isNotBlank()) updateWatchSearch(watchSearchInput.value)
        }
    }
    fun setWatchSearchType(type: WatchItemType) {
        // A blank query clears the results instead of searching.
        if (watchSearchType.value != type) { watchSearchType.value = type; prefs.edit().putString("market_watch_search_type", type.name).apply(); if (watchSearchInput.value.isNotBlank()) updateWatchSearch(watchSearchInput.value) else watchSearchResults.clear() }
    }
    fun setWatchFundHeldOnly(enabled: Boolean) {
        if (watchFundHeldOnly.value == enabled) return
        watchFundHeldOnly.value = enabled
        prefs.edit().putBoolean("market_watch_held_only", enabled).apply()
    }
    fun setWatchFundTypeFilters(filters: Set<WatchFundFilter>) {
        val normalized = filters.toSet()
        if (watchFundTypeFilters.value == normalized) return
        watchFundTypeFilters.value = normalized
        // An empty set is written as "ALL" so the reader above turns it back into an empty set.
        val save = if (normalized.isEmpty()) "ALL" else normalized.joinToString(",") { it.name }
        prefs.edit().putString("market_watch_fund_filter", save).putBoolean("market_watch_held_only", false).apply()
    }
    fun showUserMessage(message: String) = showMessage(message)
    /**
     * The new value is saved after the flip, so the stored value matches the state.
     */
    fun toggleHomeAmountsHidden() { homeAmountsHidden.value = !homeAmountsHidden.value; prefs.edit().putBoolean("home_amounts_hidden", homeAmountsHidden.value).apply() }
}
