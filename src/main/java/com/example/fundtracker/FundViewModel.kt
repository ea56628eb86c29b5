package com.example.fundtracker

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.example.fundtracker.config.AppConfigManager
import com.example.fundtracker.data.update.AppUpdateRepository
import com.example.fundtracker.model.AppThemeMode
import com.example.fundtracker.model.GainLossColorMode
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem
import com.google.gson.Gson
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import kotlinx.coroutines.Job

class FundViewModel @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class
) constructor(application: Application) : AndroidViewModel(application) {
    private val repository = FundRepository()
    private val appUpdateRepository = AppUpdateRepository()
    /**
     * Declared before every initializer below that reads prefs. Kotlin runs property initializers
     * top to bottom, so a later declaration would still be null when they run.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("fund_tracker", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val configManager = AppConfigManager(application)
    /**
     * Stays empty, and the limit stays 3, until loadAiConfig() runs as the last step of init.
     */
    private var aiServiceEndpointStr = mutableStateOf("")
    private var aiDailyLimit = mutableStateOf(3)

    private val funds = mutableStateListOf<Fund>()
    private val holdings = mutableStateListOf<Holding>()
    private val customFundOrder = mutableStateListOf<String>()
    private val marketIndices = mutableStateListOf<IndexData>()
    private val indexConfigs = mutableStateListOf<IndexConfig>()
    private val totalProfit = mutableStateOf(0.0)
    private val totalValue = mutableStateOf(0.0)
    private val totalCost = mutableStateOf(0.0)
    private val inputCode = mutableStateOf("")
    private val loading = mutableStateOf(false)
    private val suggestions = mutableStateListOf<FundSearchResult>()
    private val suggestionsLoading = mutableStateOf(false)
    private val screenshotImportLoading = mutableStateOf(false)
    private val showScreenshotImportDialog = mutableStateOf(false)
    private val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()
    private val aiImportProgress = mutableStateOf<AiImportProgress?>(null)
    private val nameSearchResultsMap = mutableStateMapOf<String, List<FundSearchResult>>()
    private val nameSearchLoadingMap = mutableStateMapOf<String, Boolean>()
    /**
     * A plain map, not Compose state, so changing which jobs are held never triggers
     * recomposition.
     */
    private val nameSearchJobs = mutableMapOf<String, Job>()
    private val showAddDialog = mutableStateOf(false)
    private val pendingFundCode = mutableStateOf("")
    private val pendingFundName = mutableStateOf("")
    private val pendingFundType = mutableStateOf("")
    private val holdingInputMode = mutableStateOf("amount")
    private val holdingAmountInput = mutableStateOf("")
    private val holdingSharesInput = mutableStateOf("")
    private val holdingCostInput = mutableStateOf("")
    private val selectedFundFilters = mutableStateOf(savedFundTypeFilters(HOME_FUND_FILTER_KEY))
    private val selectedFundSort = mutableStateOf(savedFundSortOption())
    private val selectedFundSortAscending = mutableStateOf(savedFundSortAscending())
    private val userMessage = mutableStateOf<String?>(null)
    private val showFundEstimationRiskDialog = mutableStateOf(false)
    private val showAiScreenshotImportRiskDialog = mutableStateOf(false)
    private val fundEstimationEnabled = mutableStateOf(prefs.getBoolean(FUND_ESTIMATION_ENABLED_KEY, false))
    private val screenshotImportEnabled = mutableStateOf(prefs.getBoolean(SCREENSHOT_IMPORT_ENABLED_KEY, false))
    /**
     * Evaluated during property initialization, which happens before init and so before
     * loadAiConfig() runs.
     */
    private val aiScreenshotImportEnabled = mutableStateOf(isAiScreenshotImportConfigured())
    private val homeAmountsHidden = mutableStateOf(prefs.getBoolean(HOME_AMOUNTS_HIDDEN_KEY, false))
    private val homeSummaryAmountsHidden = mutableStateOf(prefs.getBoolean(HOME_SUMMARY_AMOUNTS_HIDDEN_KEY, false))
    private val showHomePrivacyButton = mutableStateOf(prefs.getBoolean(HOME_PRIVACY_BUTTON_KEY, true))
    private val themeMode = mutableStateOf(AppThemeMode.fromKey(prefs.getString(THEME_MODE_KEY, null)))
    private val gainLossColorMode = mutableStateOf(GainLossColorMode.fromKey(prefs.getString(GAIN_LOSS_COLOR_MODE_KEY, null)))
    private val refreshIntervalSeconds = mutableStateOf(savedRefreshIntervalSeconds())
    private var autoRefreshJob: Job? = null
    private val selectedMarket = mutableStateOf(savedSelectedMarket())
    private val rankingType = mutableStateOf(savedRankingType())
    private val sortOrder = mutableStateOf(savedSortOrder())
    private val rankingsMap = mutableStateMapOf<String, List<FundRank>>()
    private val marketIndexDataMap = mutableStateMapOf<String, List<IndexData>>()
    private val rankingsLoading = mutableStateOf(false)
    private val watchlistItems = mutableStateListOf<WatchlistItem>()
    private val watchSearchInput = mutableStateOf("")
    private val watchSearchResults = mutableStateListOf<WatchSearchResult>()
    private val watchSearchLoading = mutableStateOf(false)
    private var watchSearchJob: Job? = null
    private val watchlistLoading = mutableStateOf(false)
    private val watchFundQuotes = mutableStateListOf<WatchFundQuote>()
    private val watchStockQuotes = mutableStateListOf<WatchStockQuote>()
    private val watchFundHeldOnly = mutableStateOf(prefs.getBoolean(MARKET_WATCH_HELD_ONLY_KEY, false))
    private val watchFundTypeFilters = mutableStateOf(savedWatchFundFilters())
    /**
     * With a default given, getString still has a nullable type, so the elvis keeps the state
     * non-null and falls back to "custom".
     */
    private val watchSortKey = mutableStateOf(prefs.getString(MARKET_WATCH_SORT_KEY, "custom") ?: "custom")
    private val watchSortAscending = mutableStateOf(prefs.getBoolean(MARKET_WATCH_SORT_ASCENDING_KEY, false))
    private val watchActiveType = mutableStateOf(savedWatchItemType(MARKET_WATCH_ACTIVE_TYPE_KEY))
    /**
     * Uses watchActiveType.value as its fallback, so it must stay declared after watchActiveType.
     */
    private val watchSearchType = mutableStateOf(savedWatchItemType(MARKET_WATCH_SEARCH_TYPE_KEY, watchActiveType.value))
    private val fundPerformanceSeries = mutableStateMapOf<String, List<FundPerformancePoint>>()
    private val fundPortfolioDetails = mutableStateMapOf<String, List<PortfolioDetail>>()
    private val fundDetailLoading = mutableStateOf(false)
    private val newsItems = mutableStateListOf<NewsItem>()
    private val newsLoading = mutableStateOf(false)
    private val newsCategoryFilters = mutableStateOf(savedNewsCategoryFilters())
    private val newsOnlyImportant = mutableStateOf(false)
    private var newsLoaded = false
    private var startupRefreshStarted = false
    private var searchJob: Job? = null
    private val updatePromptEnabled = mutableStateOf(true)
    private val updateAutoCheckEnabled = mutableStateOf(prefs.getBoolean(UPDATE_AUTO_CHECK_ENABLED_KEY, true))
    private val updateInAppInstallEnabled = mutableStateOf(true)
    private val updateChecking = mutableStateOf(false)
    private val updateDownloading = mutableStateOf(false)
    private val availableUpdate = mutableStateOf<AppUpdateInfo?>(null)
    private val showUpdateDialog = mutableStateOf(false)

    /**
     * Runs only after every property above is initialized. syncHoldingFundsToWatchlist() is placed
     * after both loadPortfolioData() and loadWatchlist(), so the portfolio and the watchlist are
     * both loaded before the sync.
     */
    init {
        loadPortfolioData()
        loadFundCustomOrder()
        loadIndexConfigs()
        loadWatchlist()
        syncHoldingFundsToWatchlist()
        restartAutoRefreshLoop()
        scheduleStartupUpdateCheck()
        loadAiConfig()
    }

    // 读取失败或没有版本名时返回空字符串
    private fun appVersionName(): String {
        val versionName: String?
        try {
            val application: Context = getApplication<Application>()
            // Flags 0 asks for basic package info only. Any failure, including the package not
            // being found, is caught below and yields "".
            versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName
        } catch (e: Exception) {
            return ""
        }
        if (versionName == null) {
            return ""
        }
        return versionName
    }

    private companion object {
        const val LEGACY_TOTAL_COST_NAV_MULTIPLIER = 5.0
        const val LEGACY_TOTAL_COST_THRESHOLD = 100.0
        const val INSTALL_ID_KEY = "install_id"
        const val LEGACY_FUNDS_KEY = "funds"
        const val LEGACY_HOLDINGS_KEY = "holdings"
        const val PORTFOLIO_SNAPSHOT_KEY = "portfolio_snapshot_v1"
        const val REFRESH_INTERVAL_KEY = "refresh_interval"
        const val FUND_ESTIMATION_ENABLED_KEY = "fund_estimation_enabled"
        const val FUND_ESTIMATION_RISK_ACCEPTED_KEY = "fund_estimation_risk_accepted"
        const val SCREENSHOT_IMPORT_ENABLED_KEY = "screenshot_import_enabled"
        const val AI_SCREENSHOT_IMPORT_ENABLED_KEY = "ai_screenshot_import_enabled"
        const val AI_SCREENSHOT_IMPORT_RISK_ACCEPTED_KEY = "ai_screenshot_import_risk_accepted"
        const val AI_SCREENSHOT_IMPORT_USAGE_DATE_KEY = "ai_screenshot_import_usage_date"
        const val AI_SCREENSHOT_IMPORT_USAGE_COUNT_KEY = "ai_screenshot_import_usage_count"
        const val HOME_AMOUNTS_HIDDEN_KEY = "home_amounts_hidden"
        const val HOME_SUMMARY_AMOUNTS_HIDDEN_KEY = "home_summary_amounts_hidden"
        const val HOME_PRIVACY_BUTTON_KEY = "home_privacy_button"
        const val THEME_MODE_KEY = "theme_mode"
        const val GAIN_LOSS_COLOR_MODE_KEY = "gain_loss_color_mode"
        const val MARKET_SELECTED_KEY = "market_selected"
        const val MARKET_RANKING_TYPE_KEY = "market_ranking_type"
        const val MARKET_SORT_ORDER_KEY = "market_sort_order"
        const val HOME_FUND_FILTER_KEY = "home_fund_filter"
        const val HOME_FUND_SORT_KEY = "home_fund_sort"
        const val HOME_FUND_SORT_ASCENDING_KEY = "home_fund_sort_ascending"
        const val HOME_FUND_CUSTOM_ORDER_KEY = "home_fund_custom_order_v1"
        const val INDEX_ORDER_SCHEMA_VERSION_KEY = "index_order_schema_version"
        const val CURRENT_INDEX_ORDER_SCHEMA_VERSION = 2
        const val MARKET_WATCH_HELD_ONLY_KEY = "market_watch_held_only"
        const val MARKET_WATCH_FUND_FILTER_KEY = "market_watch_fund_filter"
        const val MARKET_WATCH_SORT_KEY = "market_watch_sort_key"
        const val MARKET_WATCH_SORT_ASCENDING_KEY = "market_watch_sort_ascending"
        const val MARKET_WATCH_ACTIVE_TYPE_KEY = "market_watch_active_type"
        const val MARKET_WATCH_SEARCH_TYPE_KEY = "market_watch_search_type"
        const val NEWS_CATEGORY_FILTERS_KEY = "news_category_filters"
        const val UPDATE_PROMPT_ENABLED_KEY = "update_prompt_enabled"
        const val UPDATE_IN_APP_INSTALL_ENABLED_KEY = "update_in_app_install_enabled"
        const val UPDATE_AUTO_CHECK_ENABLED_KEY = "update_auto_check_enabled"
        const val UPDATE_LAST_AUTO_CHECK_KEY = "update_last_auto_check"
        /**
         * Asks the model for JSON only, shaped as {"items":[...]} with short keys: n name, c
         * six-digit code, a amount held, p gain, r return rate, t cost price. An unreadable code
         * comes back as "". Numbers come back without commas or currency symbols. No fund found
         * gives {"items":[]}. Whatever reads the reply must use these same key names.
         */
        const val AI_HOLDING_IMPORT_PROMPT = "提取截图中的基金持仓，用紧凑JSON返回（仅JSON，不要任何额外文字）：\n\n{\"items\":[{\"n\":\"基金名称\",\"c\":\"6位代码\",\"a\":持有金额,\"p\":持有收益,\"r\":收益率,\"t\":成本价}]}\n\n规则：\n- c（基金代码）取不到留空 \"\"\n- 所有数字去掉逗号和货币符号，只保留数字和小数点\n- 每只基金一条记录\n- 截图里没识别到任何基金就返回 {\"items\":[]}"
        const val MARKET_WATCHLIST_KEY = "market_watchlist_v1"
        const val MARKET_WATCH_FUND_RETURN_CACHE_KEY = "market_watch_fund_return_cache_v1"
        const val MARKET_WATCH_STOCK_RETURN_CACHE_KEY = "market_watch_stock_return_cache_v1"
        const val MARKET_WATCHLIST = "自选"
        /**
         * 24 * 60 * 60 = 86400 seconds; times 1000L gives 86,400,000 ms, one day, as a Long.
         */
        const val UPDATE_AUTO_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

        // 六位数字基金代码，前后不能紧挨数字、小数点或逗号
        val fundCodeRegex = Regex("(?<![\\d.,])\\d{6}(?![\\d.,])")
    }
}
