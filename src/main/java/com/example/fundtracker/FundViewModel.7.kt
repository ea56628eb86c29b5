package com.example.fundtracker

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.config.AppConfigManager
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.PeriodReturnSet
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

class FundViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = application.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("fund_data", Context.MODE_PRIVATE)
    private val gson: Gson = Gson()
    private val configManager = AppConfigManager.getInstance(context)
    private var aiServiceEndpointStr = mutableStateOf("")
    private var aiDailyLimit = mutableStateOf(0)
    private val funds = mutableStateListOf<FundEntry>()
    private val holdings = mutableStateListOf<FundHolding>()
    private val customFundOrder = mutableStateListOf<String>()
    private val indexConfigs = mutableStateListOf<IndexConfig>()
    private val fundEstimationEnabled = mutableStateOf(true)
    private val watchlistItems = mutableStateListOf<WatchlistItem>()

    private fun String.isScreenshotAmountLine(): Boolean {
        val normalized = normalizedHeaderText()
        // Exclusions run first because profit, cost and NAV headers can also contain "金额" or "资产".
        // A header like "持有收益" must not be taken as an amount line.
        if (listOf("收益", "盈亏", "成本", "净值", "份额", "涨跌", "日收益").any { it in normalized }) {
            return false
        }
        return listOf("持有金额", "持仓金额", "持有市值", "持仓市值", "参考市值", "当前市值", "资产", "金额", "市值").any { it in normalized }
    }

    private fun String.isScreenshotCostLine(): Boolean {
        val normalized = normalizedHeaderText()
        return listOf("持仓成本价", "持有成本价", "成本价", "成本净值", "成本").any { it in normalized }
    }

    private fun String.looksLikeImportAmountCell(): Boolean {
        val cell = trim().replace(",", "")
        // A currency sign marks an amount regardless of the digits around it.
        if ("¥" in cell || "￥" in cell) return true
        if (Regex("^[+-]?\\d+\\.\\d+$").matches(cell)) return true
        // A bare integer counts as an amount only with four or more digits and not exactly six,
        // since six digits is a fund code. "1,234" becomes "1234" and matches, while "000001" does
        // not.
        return Regex("^[+-]?\\d{4,}$").matches(cell) && !fundCodeRegex.matches(cell)
    }

    private fun loadAiConfig() {
        viewModelScope.launch {
            try {
                val config = configManager.getAiScreenshotImportConfig()
                aiServiceEndpointStr.value = config.endpoint
                // Negative limits are treated as 0. The feature is enabled only when an endpoint
                // is configured and the flag is on.
                aiDailyLimit.value = config.dailyLimit.coerceAtLeast(0)
                aiScreenshotImportEnabled.value =
                    isAiScreenshotImportConfigured() && config.enabled
            } catch (e: Exception) {
                // 忽略配置加载错误
            }
        }
    }

    // ==================== 基金自定义顺序 ====================

    private fun loadFundCustomOrder() {
        prefs.getString(KEY_FUND_CUSTOM_ORDER, null)?.let { json ->
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val order: List<String> = gson.fromJson(json, type) ?: emptyList()
                customFundOrder.clear()
                // Entries are trimmed and blanks dropped. A parse failure clears the order.
                customFundOrder.addAll(order.map { it.trim() }.filter { it.isNotBlank() })
            } catch (e: Exception) {
                e.printStackTrace()
                customFundOrder.clear()
            }
        }
        // Runs even when nothing is stored.
        normalizeFundCustomOrder()
    }

    private fun loadIndexConfigs() {
        val json = prefs.getString("index_configs", null)
        val savedConfigs = if (json != null) {
            val type = object : TypeToken<List<IndexConfig>>() {}.type
            gson.fromJson<List<IndexConfig>>(json, type)
        } else {
            FundDatabase.getDefaultIndexConfigs()
        }
        val normalizedConfigs = FundDatabase.normalizeIndexConfigs(savedConfigs)
        val orderSchemaVersion = prefs.getInt(KEY_INDEX_ORDER_SCHEMA_VERSION, 0)
        // Reorder only stored lists from an older schema that still hold the legacy default order.
        // A user-customised order is kept.
        val configs = if (
            json != null &&
            orderSchemaVersion < INDEX_ORDER_SCHEMA_VERSION &&
            FundDatabase.shouldMigrateLegacyDefaultIndexOrder(savedConfigs)
        ) {
            FundDatabase.applyDefaultIndexOrder(normalizedConfigs)
        } else {
            normalizedConfigs
        }
        indexConfigs.clear()
        indexConfigs.addAll(configs)
        // Save on first run (defaults), when normalization or reordering changed the list, or when
        // the stored schema is older.
        if (json == null || configs != savedConfigs || orderSchemaVersion < INDEX_ORDER_SCHEMA_VERSION) {
            saveIndexConfigs()
        }
    }

    // ==================== 持仓数据 ====================

    private fun loadPortfolioData() {
        val restoredSnapshot = restorePortfolioSnapshot()
        if (!restoredSnapshot) {
            // Legacy data is read only when no snapshot was restored.
            restoreLegacyPortfolioData()
        }
        // Every migration runs before the OR below, so none is skipped by short-circuiting. Cost
        // prices look up funds, so funds must already be restored.
        val changedHoldings = migrateHoldingCostPricesIfNeeded()
        val changedConfirmedChange = migrateConfirmedChangeIfNeeded()
        val changedFundEstimation = migrateEstimateFieldsIfNeeded()
        // With estimation off, estimates are cleared before totals are computed.
        if (!fundEstimationEnabled.value) {
            clearFundEstimationAndRevalue()
        }
        // Persist only when a migration actually changed data.
        calculateTotalProfit(persist = changedHoldings || changedConfirmedChange || changedFundEstimation)
    }

    // ==================== 自选行情 ====================

    internal fun loadWatchReturnCache(cacheKey: String): Map<String, WatchPeriodReturnCache> {
        // A missing or unparsable cache yields an empty map.
        val json = prefs.getString(cacheKey, null) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, WatchPeriodReturnCache>>() {}.type
            gson.fromJson(json, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun loadWatchlist() {
        val json = prefs.getString(KEY_WATCHLIST, null) ?: return
        try {
            val type = object : TypeToken<List<WatchlistItem>>() {}.type
            val items: List<WatchlistItem> = gson.fromJson(json, type) ?: emptyList()
            watchlistItems.clear()
            // Parsing happens before clear(), so a bad payload keeps the current list. A missing
            // key also leaves it untouched. The sort is stable, so saved order holds within each
            // type.
            watchlistItems.addAll(items.sortedBy { it.type })
            ensureWatchQuotePlaceholders()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun WatchlistItem.matchesWatchSearchResult(result: WatchSearchResult): Boolean {
        if (type != result.type || code != result.code) return false
        return when (type) {
            WatchItemType.FUND -> true
            else -> secid.isBlank() || result.secid.isBlank() || secid == result.secid
        }
    }

    private fun mergePeriodReturns(
        fresh: PeriodReturnSet,
        old: PeriodReturnSet?,
        cached: PeriodReturnSet?
    ): PeriodReturnSet {
        // Each period is taken from fresh, then old, then cached, whichever first has a value.
        // Otherwise it is "-".
        fun pick(freshValue: String, oldValue: String?, cachedValue: String?): String =
            when {
                freshValue.hasWatchValue() -> freshValue
                oldValue != null && oldValue.hasWatchValue() -> oldValue
                cachedValue != null && cachedValue.hasWatchValue() -> cachedValue
                else -> "-"
            }
        return PeriodReturnSet(
            week = pick(fresh.week, old?.week, cached?.week),
            month = pick(fresh.month, old?.month, cached?.month),
            threeMonth = pick(fresh.threeMonth, old?.threeMonth, cached?.threeMonth),
            sixMonth = pick(fresh.sixMonth, old?.sixMonth, cached?.sixMonth),
            year = pick(fresh.year, old?.year, cached?.year),
            threeYear = pick(fresh.threeYear, old?.threeYear, cached?.threeYear),
            sinceStart = pick(fresh.sinceStart, old?.sinceStart, cached?.sinceStart)
        )
    }

    private fun mergeScreenshotCandidates(candidates: List<ScreenshotImportCandidate>): List<ScreenshotImportCandidate> {
        val map = linkedMapOf<String, ScreenshotImportCandidate>()
        candidates.forEach { candidate ->
            val key = candidate.code.ifBlank { candidate.name }
            if (key.isBlank()) return@forEach
            val previous = map[key]
            map[key] = if (previous == null) {
                candidate
            } else {
                // Unparsable amounts count as 0. For example, "100.5" plus "abc" gives 100.5.
                val amount = (previous.amountInput.toDoubleOrNull() ?: 0.0) +
                    (candidate.amountInput.toDoubleOrNull() ?: 0.0)
                // The first non-blank profit and cost win. A merged row is selected if either was,
                // and uncertain only if both were.
                previous.copy(
                    amountInput = amount.toBackupNumber().ifBlank { "0" },
                    profitInput = previous.profitInput.ifBlank { candidate.profitInput },
                    costInput = previous.costInput.ifBlank { candidate.costInput },
                    selected = previous.selected || candidate.selected,
                    amountUncertain = previous.amountUncertain && candidate.amountUncertain,
                    codeUncertain = previous.codeUncertain && candidate.codeUncertain
                )
            }
        }
        return map.values.toList()
    }

    internal fun mergeWatchFundQuote(
        item: WatchlistItem,
        fresh: WatchFundQuote?,
        old: WatchFundQuote?,
        cachedReturns: PeriodReturnSet?
    ): WatchFundQuote {
        val base = old ?: WatchFundQuote(
            code = item.code,
            name = item.name.ifBlank { item.code }
        )
        // With no fresh quote, the old quote is reused, or a placeholder built from the item. Each
        // field below falls back to base on its own.
        val quote = fresh ?: base
        val returns = mergePeriodReturns(
            fresh = quote.returns,
            old = old?.returns,
            cached = cachedReturns
        )
        return quote.copy(
            name = quote.name.takeIf { it.isNotBlank() } ?: base.name.ifBlank { item.name.ifBlank { item.code } },
            nav = quote.nav.takeIf { it.hasWatchValue() } ?: base.nav,
            date = quote.date.takeIf { it.isNotBlank() } ?: base.date,
            dailyChange = quote.dailyChange.takeIf { it.hasWatchValue() } ?: base.dailyChange,
            dailyChangeSource = if (quote.dailyChange.hasWatchValue()) quote.dailyChangeSource else base.dailyChangeSource,
            premiumRate = quote.premiumRate.takeIf { it.hasWatchValue() } ?: base.premiumRate,
            returns = returns
        )
    }

    internal fun mergeWatchStockQuote(
        item: WatchlistItem,
        fresh: WatchStockQuote?,
        old: WatchStockQuote?,
        cachedReturns: PeriodReturnSet?
    ): WatchStockQuote {
        val base = old ?: WatchStockQuote(
            code = item.code,
            name = item.name.ifBlank { item.code },
            secid = item.secid
        )
        val quote = fresh ?: base
        val returns = mergePeriodReturns(
            fresh = quote.returns,
            old = old?.returns,
            cached = cachedReturns
        )
        return quote.copy(
            name = quote.name.takeIf { it.isNotBlank() } ?: base.name.ifBlank { item.name.ifBlank { item.code } },
            secid = quote.secid.takeIf { it.isNotBlank() } ?: base.secid.ifBlank { item.secid },
            price = quote.price.takeIf { it.hasWatchValue() } ?: base.price,
            date = quote.date.takeIf { it.isNotBlank() } ?: base.date,
            dailyChange = quote.dailyChange.takeIf { it.hasWatchValue() } ?: base.dailyChange,
            returns = returns,
            trend = quote.trend.takeIf { it.isNotEmpty() } ?: base.trend,
            isPositive = if (quote.dailyChange.hasWatchValue()) quote.isPositive else base.isPositive
        )
    }

    private fun migrateConfirmedChangeIfNeeded(): Boolean {
        var changed = false
        funds.indices.forEach { index ->
            val fund = funds[index]
            // A null confirmedChange is filled from change, or "" when change is null.
            if (fund.confirmedChange == null) {
                funds[index] = fund.copy(
                    confirmedChange = fund.change ?: ""
                )
                changed = true
            }
        }
        return changed
    }

    private fun migrateEstimateFieldsIfNeeded(): Boolean {
        var changed = false
        funds.indices.forEach { index ->
            val fund = funds[index]
            val estimateChange = fund.estimateChange ?: ""
            val estimateTime = fund.estimateTime ?: ""
            // Rewritten only if a field is null. Missing ones become "".
            if (fund.estimateChange == null || fund.estimateTime == null) {
                funds[index] = fund.copy(
                    estimateChange = estimateChange,
                    estimateTime = estimateTime
                )
                changed = true
            }
        }
        return changed
    }

    private fun migrateHoldingCostPricesIfNeeded(): Boolean {
        var changed = false
        holdings.forEach { holding ->
            val fund = funds.firstOrNull { it.code == holding.fundCode }
            if (normalizeHoldingCostPrice(holding, fund)) {
                changed = true
            }
        }
        return changed
    }

    private fun String.normalizeChineseDurationNumbers(): String {
        return replace(Regex("([零一二两三四五六七八九十]+)(个月|月|年)")) { match ->
            val number = match.groupValues[1].toSimpleChineseNumber()
            // Text is left unchanged when the numeral cannot be converted.
            if (number == null) match.value else "$number${match.groupValues[2]}"
        }
    }

    companion object {
        /**
         * Exactly six digits.
         */
        private val fundCodeRegex = Regex("^\\d{6}$")
        /**
         * Persisted key names. Renaming them loses stored data.
         */
        private const val KEY_FUND_CUSTOM_ORDER = "home_fund_custom_order_v1"
        private const val KEY_WATCHLIST = "market_watchlist_v1"
        private const val KEY_INDEX_ORDER_SCHEMA_VERSION = "index_order_schema_version"
        /**
         * Raising this re-checks stored index lists for the legacy order and forces a save.
         */
        private const val INDEX_ORDER_SCHEMA_VERSION = 2
    }
}
