/*
 * Keeps the state of a fund-tracking app in Compose snapshot fields and changes it from coroutines
 * in viewModelScope. At construction, funds, holdings, custom order, index settings and the
 * watchlist are restored from one SharedPreferences file. On refresh, FundRepository fetches
 * estimates, buildUpdatedEntry merges each into a FundEntry, updateHoldingValuation revalues its
 * holding, and calculateTotalProfit recomputes totals and saves the portfolio. Holdings arrive
 * from the add dialog, CSV text, pasted text and OCR or AI screenshots. All of these end as
 * CsvHoldingImport rows that applySingleHoldingImport resolves and applies. Watchlist quotes are
 * rebuilt to mirror watchlistItems, merging fresh, previous and cached period returns.
 */
package com.example.fundtracker

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.config.AppConfigManager
import com.example.fundtracker.data.api.ApiCapability
import com.example.fundtracker.data.api.ApiRuntimeConfig
import com.example.fundtracker.data.api.ApiStatus
import com.example.fundtracker.data.update.AppUpdateRepository
import com.example.fundtracker.model.AiErrorType
import com.example.fundtracker.model.AiImportException
import com.example.fundtracker.model.AiScreenshotImportItem
import com.example.fundtracker.model.AppThemeMode
import com.example.fundtracker.model.AppUpdateInfo
import com.example.fundtracker.model.FundClassification
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundDisplayCategory
import com.example.fundtracker.model.FundDisplayPolicy
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundEstimate
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundPerformanceSeries
import com.example.fundtracker.model.FundPortfolioDetail
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.FundSortOption
import com.example.fundtracker.model.FundSpecialTag
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.GainLossColorMode
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.model.NewsItem
import com.example.fundtracker.model.PeriodReturnSet
import com.example.fundtracker.model.RankingItem
import com.example.fundtracker.model.RefreshIntervalRange
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchFundFilter
import com.example.fundtracker.model.WatchFundQuote
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Preference key for the per-fund period-return cache of the watchlist.
 * ensureWatchQuotePlaceholders reads it through loadWatchReturnCache to fill placeholders before
 * any quote arrives.
 */
const val MARKET_WATCH_FUND_RETURN_CACHE_KEY = "market_watch_fund_return_cache_v1"

class FundViewModel @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class
) constructor(application: Application) : AndroidViewModel(application) {
    /**
     * Shared source for estimates, searches, listed quotes, portfolio details, news, history and
     * AI import parsing. The methods here arrange its results into state.
     */
    internal val repository = FundRepository()
    internal val appUpdateRepository = AppUpdateRepository()
    /**
     * Single private preference file behind every saved setting, list and cache here. Writes use
     * apply(), which updates the in-memory values at once and saves to disk in the background, so
     * a read right after a write already sees the new value.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("fund_tracker", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Supplies the AI import endpoint, daily limit and enabled flag, read once by loadAiConfig.
     */
    private val configManager = AppConfigManager(application)
    /**
     * These start as an empty endpoint and a limit of 3, and only loadAiConfig replaces them.
     * loadAiConfig runs last in init, so the initialiser of aiScreenshotImportEnabled, which runs
     * earlier, sees these starting values.
     */
    private var aiServiceEndpointStr = mutableStateOf("")
    private var aiDailyLimit = mutableStateOf(3)

    /**
     * Home fund list in insertion order. Lookups everywhere take the first entry with a given
     * code, so the add and import paths check for an existing code before adding.
     */
    val funds = mutableStateListOf<FundEntry>()
    /**
     * Holdings matched to funds by fundCode. replaceHolding swaps the first match or appends. The
     * add paths append a holding for each new fund so the home list and totals have a row to
     * revalue.
     */
    val holdings = mutableStateListOf<FundHolding>()
    /**
     * User-defined order of fund codes for the CUSTOM sort. normalizeFundCustomOrder trims it,
     * keeps only codes present in funds, removes duplicates and appends missing funds, so after it
     * runs every listed fund appears exactly once.
     */
    private val customFundOrder = mutableStateListOf<String>()
    val marketIndices = mutableStateListOf<IndexData>()
    val indexConfigs = mutableStateListOf<IndexConfig>()
    /**
     * These three totals are written only by calculateTotalProfit. totalProfit is always value
     * minus cost from the same pass over holdings.
     */
    val totalProfit = mutableStateOf(0.0)
    val totalValue = mutableStateOf(0.0)
    val totalCost = mutableStateOf(0.0)
    val inputCode = mutableStateOf("")
    val loading = mutableStateOf(false)
    val suggestions = mutableStateListOf<FundSearchResult>()
    val suggestionsLoading = mutableStateOf(false)
    /**
     * Screenshot-import dialog state. Candidates are editable drafts identified by their id. The
     * dialog closes automatically once a confirm or a single import removes the last one.
     */
    val screenshotImportLoading = mutableStateOf(false)
    val showScreenshotImportDialog = mutableStateOf(false)
    val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()
    /**
     * Progress text for the AI import; null hides it. While the upload waits, a ticker coroutine
     * rewrites it each second with the elapsed time.
     */
    val aiImportProgress = mutableStateOf<String?>(null)
    /**
     * Per-candidate name search, keyed by candidate id. Each id has at most one running job,
     * because a new query cancels the previous job before starting.
     */
    val nameSearchResultsMap = mutableStateMapOf<String, List<FundSearchResult>>()
    val nameSearchLoadingMap = mutableStateMapOf<String, Boolean>()
    private val nameSearchJobs = mutableMapOf<String, Job>()
    /**
     * Add-fund dialog state. openAddDialog fills the pending code, name and type and clears the
     * three inputs. confirmAddFund reads them once, before the dialog closes.
     */
    val showAddDialog = mutableStateOf(false)
    val pendingFundCode = mutableStateOf("")
    val pendingFundName = mutableStateOf("")
    val pendingFundType = mutableStateOf("")
    /**
     * Either "amount" or "shares"; buildHoldingFromInput leaves the holding empty for any other
     * value. openAddDialog does not reset it, so the last mode chosen carries over.
     */
    val holdingInputMode = mutableStateOf("amount")
    val holdingAmountInput = mutableStateOf("")
    val holdingSharesInput = mutableStateOf("")
    val holdingCostInput = mutableStateOf("")
    val selectedFundFilters = mutableStateOf(savedFundTypeFilters(HOME_FUND_FILTER_KEY))
    /**
     * The saved sort defaults to CUSTOM, ascending, when no value or an unknown name is stored.
     */
    val selectedFundSort = mutableStateOf(savedFundSortOption())
    val selectedFundSortAscending = mutableStateOf(savedFundSortAscending())
    /**
     * Holds one pending message. showMessage overwrites it and consumeUserMessage clears it, so if
     * two messages are set before the UI reads, only the second shows.
     */
    val userMessage = mutableStateOf<String?>(null)
    val showFundEstimationRiskDialog = mutableStateOf(false)
    val showAiScreenshotImportRiskDialog = mutableStateOf(false)
    /**
     * Both experimental features default to off until the user turns them on.
     */
    val fundEstimationEnabled = mutableStateOf(prefs.getBoolean(FUND_ESTIMATION_ENABLED_KEY, false))
    val screenshotImportEnabled = mutableStateOf(prefs.getBoolean(SCREENSHOT_IMPORT_ENABLED_KEY, false))
    /**
     * Computed while aiServiceEndpointStr is still empty, so it always starts false. loadAiConfig
     * sets the real value once the configuration arrives.
     */
    val aiScreenshotImportEnabled = mutableStateOf(isAiScreenshotImportConfigured())
    val homeAmountsHidden = mutableStateOf(prefs.getBoolean(HOME_AMOUNTS_HIDDEN_KEY, false))
    val homeSummaryAmountsHidden = mutableStateOf(prefs.getBoolean(HOME_SUMMARY_AMOUNTS_HIDDEN_KEY, false))
    val showHomePrivacyButton = mutableStateOf(prefs.getBoolean(HOME_PRIVACY_BUTTON_KEY, true))
    val themeMode = mutableStateOf(AppThemeMode.fromKey(prefs.getString(THEME_MODE_KEY, null)))
    val gainLossColorMode = mutableStateOf(GainLossColorMode.fromKey(prefs.getString(GAIN_LOSS_COLOR_MODE_KEY, null)))
    /**
     * The interval has already passed through RefreshIntervalRange.normalize, the same
     * normalisation restartAutoRefreshLoop applies before starting the loop.
     */
    val refreshIntervalSeconds = mutableStateOf(savedRefreshIntervalSeconds())
    /**
     * At most one auto-refresh loop runs: restartAutoRefreshLoop cancels this job before replacing
     * it, and onCleared cancels it.
     */
    private var autoRefreshJob: Job? = null
    /**
     * Market tab, ranking type and sort order come back only as values the helpers accept.
     * Anything else stored falls back to a fixed default.
     */
    val selectedMarket = mutableStateOf(savedSelectedMarket())
    val rankingType = mutableStateOf(savedRankingType())
    val sortOrder = mutableStateOf(savedSortOrder())
    /**
     * Per-market caches. loadMarketData fetches only when either map lacks the market. Toggling
     * ranking type or sort order clears rankingsMap so the next load fetches again.
     */
    val rankingsMap = mutableStateMapOf<String, List<RankingItem>>()
    val marketIndexDataMap = mutableStateMapOf<String, List<IndexData>>()
    val rankingsLoading = mutableStateOf(false)
    /**
     * Saved watchlist. Each item's order field decides its position, and new items get the current
     * maximum plus one.
     */
    val watchlistItems = mutableStateListOf<WatchlistItem>()
    val watchSearchInput = mutableStateOf("")
    /**
     * Results for the current watchSearchInput and watchSearchType. enrichWatchSearchYearReturns
     * patches yearChange into them in place.
     */
    val watchSearchResults = mutableStateListOf<WatchSearchResult>()
    val watchSearchLoading = mutableStateOf(false)
    private var watchSearchJob: Job? = null
    val watchlistLoading = mutableStateOf(false)
    /**
     * Quote rows kept parallel to watchlistItems by ensureWatchQuotePlaceholders: one row per
     * watched fund or stock, in order. Existing prices are kept and new items get placeholders.
     */
    val watchFundQuotes = mutableStateListOf<WatchFundQuote>()
    val watchStockQuotes = mutableStateListOf<WatchStockQuote>()
    /**
     * WatchFundFilter.HELD inside the filter set and watchFundHeldOnly describe the same choice.
     * setWatchFundTypeFilters and setWatchFundHeldOnly keep them in step.
     */
    val watchFundTypeFilters = mutableStateOf(savedWatchFundFilters())
    val watchFundHeldOnly = mutableStateOf(WatchFundFilter.HELD in watchFundTypeFilters.value)
    /**
     * Sort key for watch quotes. "custom", and any key not handled by sortWatchFunds or
     * sortWatchStocks, leaves quotes in watchlist order.
     */
    val watchSortKey = mutableStateOf(prefs.getString(MARKET_WATCH_SORT_KEY, "custom") ?: "custom")
    val watchSortAscending = mutableStateOf(prefs.getBoolean(MARKET_WATCH_SORT_ASCENDING_KEY, false))
    val watchActiveType = mutableStateOf(savedWatchItemType(MARKET_WATCH_ACTIVE_TYPE_KEY))
    /**
     * The search type falls back to the active type when nothing is stored.
     */
    val watchSearchType = mutableStateOf(savedWatchItemType(MARKET_WATCH_SEARCH_TYPE_KEY, watchActiveType.value))
    /**
     * Detail-screen data cached by fund code and filled by loadFundDetailExtras.
     */
    val fundPerformanceSeries = mutableStateMapOf<String, List<FundPerformanceSeries>>()
    val fundPortfolioDetails = mutableStateMapOf<String, FundPortfolioDetail>()
    val fundDetailLoading = mutableStateOf(false)
    val newsItems = mutableStateListOf<NewsItem>()
    val newsLoading = mutableStateOf(false)
    /**
     * Selected news categories; an empty set shows every category in visibleNews.
     */
    val newsCategoryFilters = mutableStateOf(savedNewsCategoryFilters())
    val newsOnlyImportant = mutableStateOf(false)
    private var newsLoaded = false
    /**
     * Makes refreshAfterFirstFrame run once per ViewModel instance, however many times it is
     * called.
     */
    private var startupRefreshStarted = false
    /**
     * Debounce job for suggestions; each updateSuggestions call cancels it.
     */
    private var searchJob: Job? = null
    val updatePromptEnabled = mutableStateOf(prefs.getBoolean(UPDATE_PROMPT_ENABLED_KEY, true))
    val updateAutoCheckEnabled = mutableStateOf(prefs.getBoolean(UPDATE_AUTO_CHECK_ENABLED_KEY, true))
    val updateInAppInstallEnabled = mutableStateOf(prefs.getBoolean(UPDATE_IN_APP_INSTALL_ENABLED_KEY, true))
    /**
     * Progress flags and the pending update. availableUpdate is read by the download and install
     * methods.
     */
    val updateChecking = mutableStateOf(false)
    val updateDownloading = mutableStateOf(false)
    val availableUpdate = mutableStateOf<AppUpdateInfo?>(null)
    val showUpdateDialog = mutableStateOf(false)

    /**
     * Runs after the fields above but before fields declared further down, such as monthReturnOf,
     * downloadClient and latestPrices, so nothing called synchronously from here may read those.
     * The order of the calls below also matters, because later steps depend on state the earlier
     * ones restore.
     */
    init {
        loadPortfolioData()
        // Needs funds already restored, because normalizeFundCustomOrder drops saved codes that
        // are not in funds and appends the ones missing from the saved order.
        loadFundCustomOrder()
        loadIndexConfigs()
        // Must run before syncHoldingFundsToWatchlist. When a saved list exists, loadWatchlist
        // replaces the list contents, which would discard fund items added before it.
        loadWatchlist()
        syncHoldingFundsToWatchlist()
        // Starts the periodic refresh at the saved interval; runAutoRefreshLoop does the work.
        restartAutoRefreshLoop()
        // Checks at most once per interval and waits a few seconds before asking for an update.
        scheduleStartupUpdateCheck()
        // Launched as a coroutine, so the endpoint, limit and enabled flag change only once it
        // completes.
        loadAiConfig()
    }

    // 读取失败或没有版本名时返回空字符串
    private fun appVersionName(): String {
        // currentAppVersion shows "--" when this returns empty.
        val versionName: String?
        try {
            val application: Context = getApplication<Application>()
            versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName
        } catch (e: Exception) {
            return ""
        }
        if (versionName == null) {
            return ""
        }
        return versionName
    }

    /**
     * Adds a trimmed code at the end of the custom order and saves it. Blank codes and codes
     * already present are ignored, so re-importing a fund never moves it.
     */
    private fun appendFundToCustomOrder(codeRaw: String) {
        val code = codeRaw.trim()
        if (code.isBlank() || code in customFundOrder) return
        customFundOrder.add(code)
        saveFundCustomOrder()
    }

    /**
     * Counts the detailed results. success plus failed always equals imports.size, because every
     * import yields exactly one result.
     */
    private suspend fun applyHoldingImports(imports: List<CsvHoldingImport>): Pair<Int, Int> {
        val results = applyHoldingImportsDetailed(imports)
        val success = results.count { it.success }
        val failed = results.count { !it.success }
        return success to failed
    }

    /**
     * Runs imports one at a time in list order. The returned list lines up index for index with
     * imports, which confirmScreenshotImport relies on to map results back to candidates. Totals
     * are recalculated and saved, and the watchlist refreshed, once at the end and only when at
     * least one import succeeded.
     */
    private suspend fun applyHoldingImportsDetailed(imports: List<CsvHoldingImport>): List<HoldingImportResult> {
        var appliedAny = false
        val detailedResults = imports.map { item ->
            val result = applySingleHoldingImport(item)
            if (result.success) appliedAny = true
            result
        }

        if (appliedAny) {
            calculateTotalProfit()
            refreshWatchlist()
        }
        return detailedResults
    }

    // primaryInput ("amount" or "shares") decides which typed value drives the other one
    private fun applyHoldingInput(
        holding: FundHolding,
        entry: FundEntry,
        amountInput: String,
        sharesInput: String,
        costInput: String,
        primaryInput: String
    ) {
        // Blank or unparsable text becomes null, meaning the field was not given; negative numbers
        // are clamped to 0.
        val typedAmount = amountInput.trim().toDoubleOrNull()?.coerceAtLeast(0.0)
        val typedShares = sharesInput.trim().toDoubleOrNull()?.coerceAtLeast(0.0)
        val typedCost = costInput.trim().toDoubleOrNull()?.coerceAtLeast(0.0)
        // Either NAV becomes 0.0 when the entry's text is not numeric, which turns off every
        // derivation below that divides or multiplies by it.
        val pricingNav = entry.valuationNav.toDoubleOrNull() ?: 0.0
        val refNav = entry.lastNav.toDoubleOrNull() ?: 0.0

        // A typed cost replaces the stored one. It is a per-share price, the same unit
        // getHomeSummaryMetrics multiplies by shares.
        if (typedCost != null) holding.cost = typedCost
        when (primaryInput) {
            "amount" -> {
                // Amount leads. With amount 1000 and pricing NAV 2.5, currentValue is 1000 and
                // shares become 400. Without a NAV the typed shares are used, and if those are
                // missing too the old shares stay.
                if (typedAmount != null) {
                    holding.currentValue = typedAmount
                    val inferred = if (pricingNav > 0.0) typedAmount / pricingNav else null
                    holding.shares = inferred ?: typedShares ?: holding.shares
                } else if (typedShares != null) {
                    // Only shares were typed in amount mode. currentValue keeps its previous value
                    // here; updateHoldingDetails then calls updateHoldingValuation, which
                    // recomputes it when a NAV exists.
                    holding.shares = typedShares
                }
            }
            "shares" -> {
                // Shares lead: 400 shares at NAV 2.5 give currentValue 1000. Without a NAV,
                // currentValue is left as it was.
                if (typedShares != null) {
                    holding.shares = typedShares
                    if (pricingNav > 0.0) holding.currentValue = typedShares * pricingNav
                } else if (typedAmount != null) {
                    // Falls back to the typed amount when no shares were typed, deriving shares
                    // from it when a NAV exists.
                    holding.currentValue = typedAmount
                    if (pricingNav > 0.0) holding.shares = typedAmount / pricingNav
                }
            }
            else -> {
                // Any other mode applies both typed values. Shares are derived from the amount
                // only when no positive share count exists yet.
                if (typedShares != null) holding.shares = typedShares
                if (typedAmount != null) {
                    holding.currentValue = typedAmount
                    if (pricingNav > 0.0 && holding.shares <= 0.0) {
                        holding.shares = typedAmount / pricingNav
                    }
                }
            }
        }

        // Yesterday's value follows the last official NAV: 400 shares at 2.4 give 960. Without it,
        // a typed amount seeds yesterdayValue only when none is stored, so an existing value is
        // never replaced by that guess.
        if (refNav > 0.0 && holding.shares > 0.0) {
            holding.yesterdayValue = holding.shares * refNav
        } else if (holding.yesterdayValue <= 0.0 && typedAmount != null) {
            holding.yesterdayValue = typedAmount
        }

        // A missing cost defaults to the pricing NAV, so the holding starts with cost equal to the
        // current unit price. Without a NAV it falls back to value per share, and to 0.0 when
        // neither is known.
        if (holding.cost <= 0.0) {
            holding.cost = if (pricingNav > 0.0) {
                pricingNav
            } else if (holding.shares > 0.0 && holding.currentValue > 0.0) {
                holding.currentValue / holding.shares
            } else {
                0.0
            }
        }
    }

    /**
     * Turns one import row into a listed fund with an applied holding, and reports the outcome
     * instead of throwing: any exception becomes a failed result with a network reason. The code
     * comes from the code field first, then from a labelled or leading code inside the name, and
     * only then from a name search.
     */
    private suspend fun applySingleHoldingImport(item: CsvHoldingImport): HoldingImportResult {
        try {
            val extractedCode = item.code.extractFundCodeToken()
            // extractFundCodeToken(false) accepts a code in the name only when it is labelled or
            // starts the text, so numbers inside a fund name are not taken as its code.
            val code = if (extractedCode.isNotBlank()) extractedCode else item.name.extractFundCodeToken(false)
            // Name lookups cost network searches, so they run only when no code was found.
            val nameLookup = if (code.isBlank() && item.name.isNotBlank()) {
                resolveImportedFundName(item.name)
            } else {
                null
            }
            val resolvedCode = if (code.isNotBlank()) code else nameLookup?.code.orEmpty()
            // Only a six-digit code continues. A name whose searches return results but no best
            // match is reported as ambiguous rather than unmatched; that check repeats the
            // searches.
            if (!resolvedCode.matches(Regex("\\d{6}"))) {
                return if (code.isBlank() && item.name.isNotBlank() && hasFundNameSearchCandidates(item.name)) {
                    HoldingImportResult(item = item, success = false, reason = "名称匹配不唯一/需确认")
                } else {
                    HoldingImportResult(item = item, success = false, reason = "未匹配到基金代码")
                }
            }
            // Name priority: the matched short name, then the imported name, then the first search
            // hit for the code.
            val existing = funds.firstOrNull { it.code == resolvedCode }
            val importedShortName = nameLookup?.shortName.orEmpty().ifBlank { item.name }
            val normalizedImportedName = if (importedShortName.isNotBlank()) {
                importedShortName
            } else {
                repository.searchFunds(resolvedCode).firstOrNull()?.shortName.orEmpty()
            }
            // Valuation data is fetched only while fund estimation is enabled.
            val loadValuation = fundEstimationEnabled.value
            val base = existing ?: FundEntry(code = resolvedCode, name = normalizedImportedName)
            val estimate = repository.fetchEstimate(resolvedCode, loadValuation)
            // A fund already listed is still updated when the estimate fetch returns null. A new
            // fund needs the estimate to be added.
            if (estimate == null && existing == null) {
                return HoldingImportResult(item = item, success = false, reason = "未获取到基金信息")
            }
            // The imported or matched name wins over the fetched one unless it is blank.
            val updatedEntry = if (estimate != null) buildUpdatedEntry(base, estimate) else base
            val importedEntry = updatedEntry.let { entry ->
                entry.copy(name = normalizedImportedName.ifBlank { entry.name })
            }
            // New funds join the home list, the custom order and the watchlist. The watchlist
            // refresh is skipped here because applyHoldingImportsDetailed refreshes once after the
            // whole batch. Existing funds are replaced in place, keeping their position.
            if (existing == null) {
                funds += importedEntry
                appendFundToCustomOrder(resolvedCode)
                ensureFundInWatchlist(importedEntry, refresh = false)
            } else {
                replaceFundEntry(importedEntry)
                ensureFundInWatchlist(importedEntry, refresh = false)
            }
            // Imported holdings are always built from the amount, which sets value and shares
            // through the valuation NAV. toBackupCostPriceNumber turns a zero cost into empty
            // text, which buildHoldingFromInput reads as 0.0 and replaces with the NAV.
            val inputMode = "amount"
            val amountText = item.amount.toBackupNumber()
            val costText = item.costPrice.toBackupCostPriceNumber()
            val holding = buildHoldingFromInput(
                code = resolvedCode,
                inputMode = inputMode,
                amountInput = amountText,
                sharesInput = "",
                costInput = costText,
                entry = importedEntry,
            )
            // Without a cost price, derive the per-share cost from the holding rate or the holding profit.
            if (item.costPrice <= 0.0) {
                val valuationBase = importedEntry.valuationNav.toDoubleOrNull()
                // With amount 1100 and a holding rate of 10, the total cost is 1100 / 1.1 = 1000.
                // With a holding profit of 100 it is 1100 − 100 = 1000. A rate of 0 or null falls
                // through to the profit branch, and a non-positive result counts as unknown.
                val derivedCost = when {
                    (item.holdingRate != null && item.holdingRate != 0.0 && item.amount > 0.0) ->
                        item.amount / (1.0 + item.holdingRate / 100.0)
                    (item.holdingProfit != null && item.amount > 0.0) ->
                        (item.amount - item.holdingProfit).coerceAtLeast(0.0)
                    else -> null
                }?.takeIf { it > 0.0 }
                // The total becomes a per-share price: 1000 over 400 shares is 2.5. When nothing
                // can be derived, the cost is set to 0.0, replacing the NAV default that
                // buildHoldingFromInput assigned.
                holding.cost = if (derivedCost != null && holding.shares > 0.0) derivedCost / holding.shares else 0.0
            }
            // Revalues against the imported entry, then stores a copy, so the list element is a
            // different instance from the one mutated above.
            updateHoldingValuation(holding, importedEntry)
            replaceHolding(holding.copy())
            // Success is reported before totals are recalculated; applyHoldingImportsDetailed does
            // that once for the batch.
            return HoldingImportResult(item = item, success = true)
        } catch (e: Exception) {
            e.printStackTrace()
            return HoldingImportResult(item = item, success = false, reason = "网络或接口失败")
        }
    }
    /**
     * Appends suffix tokens from up to two following lines, stopping at the first line that is not
     * one, and removes all whitespace from the joined name. A blank base name, or finding no
     * suffixes, returns the base unchanged.
     */
    private fun attachAdjacentFundNameSuffix(lines: List<String>, nameIndex: Int, baseName: String): String {
        if (baseName.isBlank()) return baseName
        val suffixTokens = mutableListOf<String>()
        for (offset in 1..2) {
            val line = lines.getOrNull(nameIndex + offset) ?: break
            val token = toFundNameSuffixToken(line) ?: break
            suffixTokens.add(token)
        }
        if (suffixTokens.isEmpty()) return baseName
        return (baseName + suffixTokens.joinToString(""))
            .replace(Regex("\\s+"), "")
    }
    /**
     * Builds a holding from raw import values with no NAV. Shares are amount over cost price, so
     * 1000 at cost 2.0 gives 500 shares, and a zero cost gives 0 shares. Current and yesterday
     * values both equal the amount.
     */
    private fun buildFallbackImportedHolding(item: CsvHoldingImport): FundHolding {
        return FundHolding(
            fundCode = item.code,
            shares = if (item.costPrice > 0.0) item.amount / item.costPrice else 0.0,
            cost = item.costPrice,
            currentValue = item.amount,
            yesterdayValue = item.amount,
        )
    }
    /**
     * Builds a fresh holding for the given mode; any mode other than "amount" or "shares" returns
     * the empty holding. With amount 1000, valuation NAV 2.5 and last NAV 2.4, amount mode gives
     * 400 shares, value 1000, cost 2.5 and yesterday 960.
     */
    private fun buildHoldingFromInput(
        code: String,
        inputMode: String,
        amountInput: String,
        sharesInput: String,
        costInput: String,
        entry: FundEntry
    ): FundHolding {
        val holding = FundHolding(fundCode = code)
        val valuationNav = entry.valuationNav.toDoubleOrNull() ?: 0.0
        val lastNav = entry.lastNav.toDoubleOrNull() ?: 0.0
        // A blank or unparsable cost counts as 0.0 and is replaced by a default below.
        val costInputValue = costInput.toDoubleOrNull() ?: 0.0
        when (inputMode) {
            "amount" -> {
                val enteredAmount = amountInput.toDoubleOrNull() ?: 0.0
                holding.shares = if (valuationNav > 0.0) enteredAmount / valuationNav else 0.0
                // Without a valuation NAV the entered amount is kept as the value and shares stay
                // 0.
                holding.currentValue = if (valuationNav > 0.0) holding.shares * valuationNav else enteredAmount
                // Cost priority: typed cost, then the valuation NAV, then amount over shares.
                holding.cost = when {
                    costInputValue > 0.0 -> costInputValue
                    valuationNav > 0.0 -> valuationNav
                    holding.shares > 0.0 && enteredAmount > 0.0 -> enteredAmount / holding.shares
                    else -> 0.0
                }
                holding.yesterdayValue = if (lastNav > 0.0 && holding.shares > 0.0) holding.shares * lastNav else holding.currentValue
            }
            "shares" -> {
                holding.shares = sharesInput.toDoubleOrNull() ?: 0.0
                // Shares mode has no amount to fall back on. Without a NAV the value is 0.0, and
                // the cost takes the zero NAV unless one was typed.
                holding.currentValue = if (valuationNav > 0.0) holding.shares * valuationNav else 0.0
                holding.cost = if (costInputValue > 0.0) costInputValue else valuationNav
                // Yesterday's value is shares at the last NAV, or the current value when no last
                // NAV exists.
                holding.yesterdayValue = if (lastNav > 0.0) holding.shares * lastNav else holding.currentValue
            }
        }
        return holding
    }

    /**
     * Builds up to 20 drafts from OCR lines in two passes. The first pass finds lines carrying a
     * fund code and reads an amount and a name around each. The second adds name-only drafts for
     * fund-name lines the first pass did not use. Drafts with neither code nor name are dropped.
     */
    private fun buildScreenshotDrafts(lines: List<String>, source: String): List<ScreenshotHoldingDraft> {
        val drafts = mutableListOf<ScreenshotHoldingDraft>()
        val nameCandidates = mutableSetOf<String>()

        lines.forEachIndexed { index, line ->
            val code = line.extractFundCodeToken(allowPlainCode = false).ifBlank {
                line.extractFundCodeToken().takeIf { line.cleanOcrLine() == it }.orEmpty()
            }
            // Codes that fail isLikelyScreenshotFundCode, such as six-digit numbers on amount
            // lines, are skipped.
            if (code.isBlank() || !isLikelyScreenshotFundCode(lines, index, code)) return@forEachIndexed
            // Amount search window: four lines before through eight after the code line, clipped
            // to the list.
            val local = lines.windowAround(index, before = 4, after = 8)
            val (share, amountNeedsAdjust) = local.extractScreenshotAmount(code)
            val name = extractScreenshotFundName(lines, index, code)
            drafts += ScreenshotHoldingDraft(
                code = code,
                name = name,
                amount = share,
                amountUncertain = amountNeedsAdjust
            )
            // Remembered so the second pass does not add the same fund again by name.
            if (name.isNotBlank()) nameCandidates += name
        }

        lines.forEachIndexed { index, line ->
            val name = toPotentialFundName(line) ?: return@forEachIndexed
            // Skips names already captured with a code.
            if (name in nameCandidates || drafts.any { it.name == name }) return@forEachIndexed
            // Name-only drafts look one line back and a source-dependent number of lines ahead;
            // one detected source gets a wider window.
            val local = lines.windowAround(index, before = 1, after = if (source == "天天基金") 8 else 6)
            val (share, amountNeedsAdjust) = local.extractScreenshotAmount(fundCode = "")
            // Without a code, the name gets any adjacent suffix lines appended, and a missing
            // amount is always flagged uncertain.
            drafts += ScreenshotHoldingDraft(
                name = attachAdjacentFundNameSuffix(lines, index, name),
                amount = share,
                amountUncertain = amountNeedsAdjust || share == null
            )
        }

        // Code drafts come first because they were added first. The 20-draft cap applies after the
        // empty drafts are removed.
        return drafts
            .filter { it.code.isNotBlank() || it.name.isNotBlank() }
            .take(20)
    }

    /**
     * Merges a fetched estimate into a fund entry. It decides the display policy, the confirmed
     * change, whether an interface estimate may be shown and the NAV-seen dates. Only when nothing
     * else supplies a live figure does it ask the repository for a model estimate. Callers replace
     * the stored entry with the result.
     */
    private suspend fun buildUpdatedEntry(entry: FundEntry, estimate: FundEstimate): FundEntry {
        // Classifies the passed entry in place when no filter is set yet. fundTypeFilter is
        // assignable, so this changes the caller's object too.
        if (entry.fundTypeFilter == null) entry.fundTypeFilter = FundDatabase.classifyFund(entry)
        // This intermediate copy only feeds the display policy and hasRealtimeEstimate. The
        // returned entry is built from the entry argument further down.
        val updated = entry.copy(
            code = estimate.code,
            name = estimate.name.ifBlank { entry.name },
            fundType = entry.fundType,
            estimate = estimate.estimate,
            estimateChange = estimate.estimateChange.ifBlank { estimate.change },
            estimateTime = estimate.time,
            navDate = estimate.navDate,
            change = estimate.change,
            time = estimate.time
        )
        val displayPolicy = FundDisplayPolicy.of(updated)
        var listedQuote: FundEstimate? = null
        // Only ETF and LOF funds fetch a listed market quote, and a non-null quote suppresses
        // every estimate later on.
        if (displayPolicy.category == FundDisplayCategory.ETF_LOF) {
            listedQuote = repository.fetchListedFundQuote(entry.code)
        }

        val hasRealtimeEstimate = updated.hasRealtimeEstimate()
        // The change shown is the listed quote's change if there is one. Otherwise it is today's
        // change when a live estimate exists, else the previous change, falling back to today's
        // change when that is blank.
        val correctChange = when {
            listedQuote != null -> listedQuote.change
            hasRealtimeEstimate -> estimate.change
            else -> estimate.prevChange.ifBlank { estimate.change }
        }
        // The confirmed change prefers prevChange. If that is blank, today's change is used when
        // there is no live estimate; with a live estimate, the stored confirmed change is kept.
        val repairedShareBuyConfirmedChange = estimate.prevChange.ifBlank {
            if (!hasRealtimeEstimate) estimate.change else entry.confirmedChange.orEmpty()
        }
        val correctNavDate = estimate.navDate
        // An interface estimate needs both the user's estimation switch and a display policy that
        // allows it.
        val allowInterfaceEstimate = fundEstimationEnabled.value && displayPolicy.allowInterfaceEstimate
        // A blank fresh estimate falls back to the stored one, so an empty response does not erase
        // the figure.
        val rawEstimate = estimate.estimate.takeIf { allowInterfaceEstimate && it.isNotBlank() } ?: entry.estimate
        val correctEstimate = if (listedQuote == null && allowInterfaceEstimate) rawEstimate else ""
        // The change and time travel with whichever estimate is shown: fresh values for a fresh
        // estimate, the stored ones when the stored estimate was kept, otherwise empty.
        val correctEstimateChange = if (listedQuote == null && allowInterfaceEstimate && correctEstimate.isNotBlank()) when {
            estimate.estimate.isNotBlank() -> estimate.estimateChange.ifBlank { estimate.change }
            entry.estimate == correctEstimate -> entry.estimateChange.orEmpty()
            else -> ""
        } else ""
        val correctEstimateTime = if (listedQuote == null && allowInterfaceEstimate && correctEstimate.isNotBlank()) when {
            estimate.estimate.isNotBlank() -> estimate.time.ifBlank { entry.estimateTime.orEmpty().ifBlank { entry.time.orEmpty() } }
            entry.estimate == correctEstimate -> entry.estimateTime.orEmpty().ifBlank { entry.time.orEmpty() }
            else -> ""
        } else ""

        // 同一净值日期沿用已记录的日期；净值日期变化时记为今天。
        val observedNav = estimate.navDate
        val previousNavDate = entry.navDate.orEmpty()
        val previousVisibleConfirm = entry.confirmedNavSeenDate.orEmpty()
        val previousNavSeenForDate = entry.confirmedNavSeenForNavDate.orEmpty()
        // Formatted from the device clock in the default time zone.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // Suppose the stored NAV date is D1 and it was first seen on day S. Fetching D1 again
        // keeps S. Fetching a new date D2 records today. A first fetch, with no stored NAV date,
        // leaves it blank.
        val confirmedNavSeenDate = if (observedNav.isNotBlank()) {
            when {
                previousNavSeenForDate == observedNav && previousVisibleConfirm.isNotBlank() -> previousVisibleConfirm
                previousNavDate.isNotBlank() && previousNavDate != observedNav -> todayStr
                else -> ""
            }
        } else {
            ""
        }
        // Remembers which NAV date the seen date belongs to, so the next call can tell whether the
        // NAV date has moved.
        val confirmedNavUserCheckedDate = observedNav

        // Model-estimate fields are cleared on every merge so a stale model figure never survives
        // a refresh. They are filled again below only when allowed.
        val updatedWithApi = entry.copy(
            navDate = observedNav,
            change = correctChange,
            estimate = correctEstimate,
            estimateChange = correctEstimateChange,
            estimateTime = correctEstimateTime,
            time = listedQuote?.time ?: estimate.time,
            name = estimate.name.ifBlank { listedQuote?.name.orEmpty().ifBlank { entry.name } },
            lastNav = estimate.lastNav,
            estimatedValueByAlgo = "",
            estimatedChangeByAlgo = "",
            estimatedTimeByAlgo = "",
            confirmedChange = repairedShareBuyConfirmedChange,
            confirmedNavSeenDate = confirmedNavSeenDate,
            confirmedNavSeenForNavDate = confirmedNavUserCheckedDate
        )

        // Returns without a model estimate when any of these holds: a listed quote exists,
        // estimation is off, or the policy forbids model estimates. The same happens when no index
        // with a 0. or 1. secid reports open, a live interface estimate exists, or the confirmed
        // daily figure should be shown instead.
        if (listedQuote != null || !fundEstimationEnabled.value || !FundDisplayPolicy.of(updatedWithApi).allowModelEstimate || !isCnModelMarketOpen() || updatedWithApi.hasRealtimeEstimate() || updatedWithApi.shouldShowConfirmedDailyMetric()) {
            return updatedWithApi
        }

        // Only equity funds fetch their portfolio detail for the model; other types pass null.
        val equityDetail = if (FundDatabase.classifyFund(updatedWithApi) == FundTypeFilter.EQUITY) {
            repository.fetchFundPortfolioDetail(updatedWithApi.code, forceRefreshTopStockChanges = false)
        } else {
            null
        }
        // A null result leaves the three model fields blank. Otherwise they are assigned on the
        // returned entry.
        repository.estimateFundChange(updatedWithApi, marketIndices.toList(), equityDetail)?.let { (estimatedValue, estimatedChange) ->
            updatedWithApi.estimatedValueByAlgo = estimatedValue
            updatedWithApi.estimatedChangeByAlgo = estimatedChange
            // The model time is the device time when the estimate was computed.
            updatedWithApi.estimatedTimeByAlgo = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        }
        return updatedWithApi
    }

    /**
     * Sums current value and total cost over all holdings, derives profit, and saves the portfolio
     * unless persist is false. Two holdings worth 1000 and 500 with costs 900 and 600 give value
     * 1500, cost 1500 and profit 0. Startup passes false when no migration changed anything, so an
     * untouched store is not rewritten.
     */
    private fun calculateTotalProfit(persist: Boolean = true) {
        var currentVal = 0.0
        var totalCost = 0.0

        for (hold in holdings) {
            currentVal += hold.currentValue
            totalCost += hold.totalCost
        }

        totalValue.value = currentVal
        this.totalCost.value = totalCost
        totalProfit.value = currentVal - totalCost
        if (persist) {
            savePortfolioData()
        }
    }

    /**
     * Turns full-width colon, comma and currency sign into ASCII forms and collapses whitespace
     * runs to one space, so later patterns handle one form only.
     */
    private fun String.cleanOcrLine(): String {
        return this
            .trim()
            .replace("：", ":")
            .replace("，", ",")
            .replace("￥", "¥")
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Removes standalone six-digit codes and separators, then keeps the result only if it reads as
     * a fund name. Otherwise it returns the cleaned line with the codes still in it.
     */
    private fun String.cleanPastedFundName(): String {
        val cleaned = cleanOcrLine()
            .replace(Regex("(?<!\\d)\\d{6}(?!\\d)"), "")
            .replace(Regex("[|,，]+"), " ")
            .trim()
        val strict = toPotentialFundName(cleaned)
        if (strict != null) return strict
        return cleanOcrLine().trim()
    }

    /**
     * Clears estimate fields on every fund, then revalues each holding against its stripped entry.
     * It does not save; callers follow it with calculateTotalProfit.
     */
    private fun clearFundEstimationAndRevalue() {
        stripFundEstimationFields()
        for (hold in holdings) {
            val entry = funds.find { it.code == hold.fundCode }
            if (entry != null) updateHoldingValuation(hold, entry)
        }
    }

    /**
     * Resets the counter on a new device date first, so the first use of a day counts from zero.
     */
    private fun consumeAiScreenshotImportQuota() {
        resetAiScreenshotUsageIfNeeded()
        val current = prefs.getInt("ai_screenshot_import_usage_count", 0)
        prefs.edit().putInt("ai_screenshot_import_usage_count", current + 1).apply()
    }

    /**
     * Reads longVersionCode on API 28 and above, truncated to Int, and the deprecated versionCode
     * below that. A fixed fallback is returned if the lookup fails.
     */
    internal fun currentAppVersionCode(): Int {
        return try {
            val packageInfo = getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt()
            else @Suppress("DEPRECATION") packageInfo.versionCode
        } catch (e: Exception) { 9 }
    }

    /**
     * Joins all lines and checks the source keywords in order. The first rule that matches wins,
     * and text matching none gets the generic label. The label picks buildScreenshotDrafts' name
     * window and becomes each candidate's source.
     */
    private fun detectScreenshotSource(lines: List<String>): String {
        val text = lines.joinToString(" ")
        return when {
            text.contains("支付宝") || text.contains("蚂蚁") -> "支付宝"
            text.contains("天天基金") || text.contains("东方财富") -> "天天基金"
            else -> "通用"
        }
    }

    /**
     * Adds a fund item after the current highest order, unless the code is blank or already
     * watched. Orders 0 and 3 give the new item order 4, and an empty list gives 0. It then saves,
     * adds a placeholder quote and, unless refresh is false, refreshes quotes.
     */
    private fun ensureFundInWatchlist(entry: FundEntry, refresh: Boolean = true) {
        if (entry.code.isBlank()) return
        if (watchlistItems.any { item -> item.type == WatchItemType.FUND && item.code == entry.code }) return
        watchlistItems.add(
            WatchlistItem(
                type = WatchItemType.FUND,
                code = entry.code,
                name = entry.name.ifBlank { entry.code },
                order = (watchlistItems.maxOfOrNull { it.order } ?: -1) + 1
            )
        )
        saveWatchlist()
        ensureWatchQuotePlaceholders()
        if (refresh) refreshWatchlist()
    }

    /**
     * Rebuilds both quote lists in watchlist order from watchlistItems. Quotes already present
     * keep their data, new items get placeholders, and quotes of removed items disappear. Period
     * returns merge the existing quote's values with the saved cache, existing values winning.
     */
    internal fun ensureWatchQuotePlaceholders() {
        val desiredFunds = watchlistItems
            .filter { it.type == WatchItemType.FUND }
            .sortedBy { it.order }
        val desiredStocks = watchlistItems
            .filter { it.type == WatchItemType.STOCK }
            .sortedBy { it.order }
        // Both caches are read from prefs on every call.
        val fundReturnCache = loadWatchReturnCache(MARKET_WATCH_FUND_RETURN_CACHE_KEY)
        val stockReturnCache = loadWatchReturnCache("market_watch_stock_return_cache_v1")
        val currentFundMap = watchFundQuotes.associateBy { it.code }
        watchFundQuotes.clear()
        watchFundQuotes.addAll(
            desiredFunds.map { item ->
                currentFundMap[item.code]?.let { existing ->
                    val cachedReturns = fundReturnCache[item.code]
                    // With no old set, each period takes the existing quote's value and falls back
                    // to the cached one.
                    val mergedReturns = mergePeriodReturns(existing.returns, old = null, cachedReturns?.returns)
                    // A blank name is replaced by the item's name, or by its code when that is
                    // blank too.
                    if (!existing.name.isBlank()) {
                        existing.copy(returns = mergedReturns)
                    } else {
                        existing.copy(name = item.name.ifBlank { item.code }).copy(returns = mergedReturns)
                    }
                } ?: WatchFundQuote(
                    code = item.code,
                    name = item.name.ifBlank { item.code },
                    returns = fundReturnCache[item.code]?.returns ?: PeriodReturnSet()
                )
            }
        )
        // Stocks are keyed by code plus secid, so the same code on two markets keeps two rows.
        val currentStockMap = watchStockQuotes.associateBy { watchItemKey(it.code, it.secid) }
        watchStockQuotes.clear()
        watchStockQuotes.addAll(
            desiredStocks.map { item ->
                val key = watchItemKey(item.code, item.secid)
                currentStockMap[key]?.let { existing ->
                    val cachedReturns = stockReturnCache[key]
                    val mergedReturns = mergePeriodReturns(existing.returns, old = null, cachedReturns?.returns)
                    if (!existing.name.isBlank()) {
                        existing.copy(returns = mergedReturns)
                    } else {
                        existing.copy(name = item.name.ifBlank { item.code }).copy(returns = mergedReturns)
                    }
                } ?: WatchStockQuote(
                    code = item.code,
                    name = item.name.ifBlank { item.code },
                    secid = item.secid,
                    returns = stockReturnCache[key]?.returns ?: PeriodReturnSet()
                )
            }
        )
    }

    // Fills in missing one-year returns of the first results while the search input and type stay unchanged.
    private suspend fun enrichWatchSearchYearReturns(
        query: String,
        type: WatchItemType,
        candidates: List<WatchSearchResult>
    ) {
        // Only the first 16 candidates are enriched, with one request each.
        for (candidate in candidates.take(16)) {
            // Checked before and after each request, because the user can change the query or type
            // while it suspends. The results would then belong to a newer search and must not be
            // patched.
            if (watchSearchInput.value.trim() != query || watchSearchType.value != type) return
            if (candidate.yearChange.isNotBlank()) continue
            val yearChange = repository.fetchWatchSearchYearReturn(candidate)
            if (watchSearchInput.value.trim() != query || watchSearchType.value != type) return
            // Finds the row again by type, code and secid rather than by index, since the list may
            // have changed during the request.
            val index = watchSearchResults.indexOfFirst { it.type == candidate.type && it.code == candidate.code && it.secid == candidate.secid }
            if (index >= 0) {
                watchSearchResults[index] = watchSearchResults[index].copy(yearChange = yearChange)
            }
        }
    }

    // A single cell is split further on tabs, semicolons, full-width separators and whitespace.
    private fun List<String>.expandLooseCsvCells(): List<String> {
        // Rows with several cells are only trimmed. A lone cell such as "000001 1000" splits into
        // "000001" and "1000", and empty pieces are dropped.
        if (size != 1) return map { it.trim() }
        val single = first().trim()
        return Regex("[\\t;\uff1b\uff0c\\s]+").split(single, 0)
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    /**
     * With a valid preferred index, only that cell is read, so a header-located row never falls
     * back to other cells. Otherwise the first cell that is not an amount line and yields a code
     * candidate wins; the result is null when none does.
     */
    private fun List<String>.extractFundCode(preferredIndex: Int): String? {
        if (preferredIndex >= 0 && preferredIndex < size) {
            return toFundCodeCandidate(this[preferredIndex])
        }
        return asSequence()
            .filterNot { it.isScreenshotAmountLine() }
            .mapNotNull { toFundCodeCandidate(it)?.ifBlank { null } }
            .firstOrNull()
    }

    /**
     * After trimming a byte-order mark and quotes, finds the first six-digit run not touching
     * other digits, dots or commas. Returns empty when there is none.
     */
    private fun String.extractFundCodeToken(allowPlainCode: Boolean = true): String {
        val cleaned = trim().trimStart('\ufeff').trim('"', '\'')
        val match = fundCodeRegex.find(cleaned) ?: return ""
        if (allowPlainCode) return match.value
        // Otherwise the code needs a code label before it or must start the text.
        val prefix = cleaned.take(match.range.first)
        // Both checks look only at the text before the match, and the label check ignores case.
        // "code: 000001" passes as labelled, "000001 x" passes as leading, and "amount 123456" is
        // rejected.
        val labeled = prefix.contains("\u4ee3\u7801", ignoreCase = true) ||
            prefix.contains("fundcode", ignoreCase = true) ||
            prefix.contains("code", ignoreCase = true)
        val prefixBlank = cleaned.take(match.range.first).trim().isBlank()
        if (!labeled && !prefixBlank) return ""
        return match.value
    }

    /**
     * The preferred cell's first positive number wins. Otherwise it takes the largest positive
     * number in any cell, the code itself excluded. For cells "000001", "1,234.5" and "1.23" this
     * gives 1234.5.
     */
    private fun List<String>.extractHoldingAmount(preferredIndex: Int, fundCode: String): Double? {
        if (preferredIndex >= 0 && preferredIndex < size) {
            this[preferredIndex].extractImportAmounts(fundCode).firstOrNull { it > 0.0 }?.let { return it }
        }
        return asSequence()
            .flatMap { it.extractImportAmounts(fundCode).asSequence() }
            .filter { it > 0.0 }
            .maxOrNull()
    }

    /**
     * The preferred cell's first positive number wins. Otherwise it takes the smallest positive
     * number below the amount. With amount 1234.5 and cells "1,234.5" and "1.23" this gives 1.23;
     * with no such number the result is null.
     */
    private fun List<String>.extractHoldingCostPrice(preferredIndex: Int, fundCode: String, amount: Double): Double? {
        if (preferredIndex >= 0 && preferredIndex < size) {
            this[preferredIndex].extractImportAmounts(fundCode).firstOrNull { it > 0.0 }?.let { return it }
        }
        return asSequence()
            .flatMap { it.extractImportAmounts(fundCode).asSequence() }
            .filter { it > 0.0 && it < amount }
            .minOrNull()
    }

    /**
     * Lists the amounts in one line. Date lines give none. Percentages are blanked first so rates
     * are not read as amounts, the listed currency words and symbols are removed, and numbers
     * equal to the fund code are skipped. "000001 1,234.56 +3.20%" with code 000001 gives
     * [1234.56].
     */
    private fun String.extractImportAmounts(fundCode: String): List<Double> {
        var text = trim()
        if (text.isBlank()) return emptyList()
        // Date lines carry no amounts.
        if (Regex("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*").matches(text)) return emptyList()
        val (namePart, columns) = text.splitOcrNameAndColumns()
        // On a line without an amount label that starts with a fund name, only the columns after
        // the name are scanned, so digits within the name are ignored. A name with no columns
        // yields nothing.
        if (!text.isScreenshotAmountLine()) {
            if (toPotentialFundName(namePart) != null && columns.isNotBlank()) {
                text = columns
            } else if (toPotentialFundName(namePart) != null) {
                return emptyList()
            }
        }
        val stripped = Regex("[+-]?\\d+(?:\\.\\d+)?%").replace(text, " ")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u91d1\u989d", "")
            .replace("\u5e02\u503c", "")
            .replace("\u5143", "")
            .replace("\uffe5", "")
            .replace("\u00a5", "")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u91d1\u989d", "")
            .replace("\u5e02\u503c", "")
            .replace("\u5143", "")
            .replace("\u00a5", "")
            .replace("\uffe5", "")
        // Thousands-grouped numbers are tried first, so "1,234.56" is read whole instead of as 1
        // and 234.56.
        return Regex("\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?").findAll(stripped)
            .map { it.value }
            .filterNot { it == fundCode }
            .mapNotNull { it.replace(",", "").toDoubleOrNull() }
            .toList()
    }

    // Reads the number after the first label found, skipping labels followed closely by a forbidden word.
    private fun String.extractLabeledImportNumber(labels: List<String>, forbidden: List<String>): Double? {
        // Labels are tried in list order and the first whose number parses wins, so longer labels
        // must come before shorter ones they contain. The number is taken from the next 40
        // characters. A forbidden word in the first 12 skips the label; with forbidden "收益", "金额
        // 收益 20" is skipped.
        for (label in labels) {
            val index = indexOf(label)
            if (index < 0) continue
            val segment = substring(index).take(40)
            if (forbidden.any { segment.take(12).contains(it) }) continue
            toSignedImportDoubleOrNull(segment)?.let { return it }
        }
        return null
    }

    /**
     * Blanks the code, ignores numbers directly followed by a percent sign, and returns the
     * largest positive one: "000001 1000 12.5% 3.2" gives 1000.
     */
    private fun String.extractLooseAmountCandidate(fundCode: String): Double? {
        val text = replace(fundCode, " ")
        return Regex("[+-]?\\d[\\d,]*(?:\\.\\d+)?").findAll(text)
            .mapNotNull { match ->
                if (text.getOrNull(match.range.last + 1) == '%') null
                else match.value.replace(",", "").toDoubleOrNull()
            }
            .filter { it > 0.0 }
            .maxOrNull()
    }

    // The name is the text before the first holding label.
    private fun String.extractPastedFundName(code: String): String {
        // The code is blanked first so it never ends up in the name. split always yields at least
        // one part, the text before the first label, which cleanPastedFundName tidies.
        val source = if (code.isNotBlank()) replace(code, " ") else this
        val head = source.split(
            "\u6301\u6709\u91d1\u989d", "\u6301\u4ed3\u91d1\u989d", "\u6301\u6709\u5e02\u503c",
            "\u5f53\u524d\u91d1\u989d", "\u6301\u6709\u6536\u76ca", "\u7d2f\u8ba1\u6536\u76ca",
            "\u6301\u4ed3\u6536\u76ca", "\u6301\u4ed3\u6210\u672c\u4ef7", "\u6210\u672c\u4ef7"
        ).firstOrNull()
        return (head ?: "").cleanPastedFundName()
    }

    // Returns the amount and whether it was only inferred from surrounding lines.
    private fun List<String>.extractScreenshotAmount(fundCode: String): Pair<Double?, Boolean> {
        // First pass: each amount-labelled line gives its first number. When that line has none,
        // up to four following lines that look like cost, profit or change lines can supply their
        // first number of at least 10. The first positive value found is returned as certain.
        val amounts = mapIndexedNotNull { index, line ->
            if (line.isScreenshotAmountLine()) {
                line.extractImportAmounts(fundCode).ifEmpty {
                    // Look at up to four following lines for a usable amount.
                    asSequence()
                        .drop(index + 1)
                        .take(4)
                        .filter { it.isScreenshotCostLine() || it.contains("收益") || it.contains("涨跌") }
                        .map { candidate -> candidate.extractImportAmounts(fundCode).filter { it >= 10.0 } }
                        .firstOrNull { it.isNotEmpty() }
                        .orEmpty()
                }.firstOrNull()
            } else {
                null
            }
        }.filter { it > 0.0 }
        if (amounts.isNotEmpty()) return amounts.first() to false

        // Fallback: the first number of at least 10 on any line that names a fund. Such a value is
        // returned flagged as inferred; a null result is not flagged.
        val contextualAmount = asSequence()
            .filter { it.isScreenshotFundLine() }
            .flatMap { line -> line.extractImportAmounts(fundCode).asSequence() }
            .firstOrNull { it >= 10.0 }
        return contextualAmount to (contextualAmount != null)
    }

    /**
     * Takes numbers from cost-labelled lines, or from the next line when the labelled one has
     * none, and returns the first value in (0, 100]. The result is null otherwise.
     */
    private fun List<String>.extractScreenshotCostPrice(fundCode: String): Double? =
        flatMapIndexed { index, line ->
            if (line.isScreenshotCostLine()) {
                line.extractImportAmounts(fundCode).ifEmpty {
                    getOrNull(index + 1)?.extractImportAmounts(fundCode).orEmpty()
                }
            } else {
                emptyList()
            }
        }.filter { it > 0.0 && it <= 100.0 }.firstOrNull()

    /**
     * Looks for the name on the code's own line with the code blanked, then on up to four lines
     * above, nearest first. Suffix lines following the found line are appended. Returns empty when
     * no line qualifies.
     */
    private fun extractScreenshotFundName(lines: List<String>, codeIndex: Int, code: String): String {
        lines[codeIndex]
            .replace(code, " ")
            .let { toPotentialFundName(it) }
            ?.let { return attachAdjacentFundNameSuffix(lines, codeIndex, it) }
        for (index in (codeIndex - 1) downTo (codeIndex - 4).coerceAtLeast(0)) {
            toPotentialFundName(lines[index])
                ?.let { return attachAdjacentFundNameSuffix(lines, index, it) }
        }
        return ""
    }

    /**
     * Returns the first unsigned number after dropping commas and yen signs, at most 16
     * characters: " ¥1,234.50 " gives "1234.50". A sign is dropped, so "-12" gives "12". Returns
     * empty when there are no digits.
     */
    private fun String.filterImportNumberText(): String =
        Regex("\\d+(?:\\.\\d+)?")
            .find(trim().replace(",", "").replace("¥", "").replace("￥", ""))
            ?.value
            .orEmpty()
            .take(16)

    /**
     * Like filterImportNumberText but keeps the sign, mapping full-width and minus-sign characters
     * first: "－1,200元" gives "-1200".
     */
    private fun String.filterSignedImportNumberText(): String =
        Regex("[+-]?\\d+(?:\\.\\d+)?")
            .find(
                trim()
                    .replace(",", "")
                    .replace("¥", "")
                    .replace("￥", "")
                    .replace("元", "")
                    .replace("＋", "+")
                    .replace("－", "-")
                    .replace("−", "-")
            )
            ?.value
            .orEmpty()
            .take(16)

    /**
     * True when any of the seven periods holds a real value rather than blank or a dash
     * placeholder.
     */
    internal fun PeriodReturnSet.hasAnyWatchValue(): Boolean =
        listOf(week, month, threeMonth, sixMonth, year, threeYear, sinceStart)
            .any { it.hasWatchValue() }

    /**
     * Case-insensitive substring match against common fund-name words. The one-character entry
     * makes it broad: any text containing it passes.
     */
    private fun String.hasFundNameKeyword(): Boolean =
        listOf(
            "基金", "混合", "股票", "债券", "指数", "货币", "ETF", "LOF", "FOF",
            "联接", "QDII", "C类", "A类", "中证", "沪深", "创业板", "科创",
            "恒生", "纳斯达克", "标普", "红利", "白酒", "消费", "医疗", "新能源",
            "半导体", "芯片", "军工", "证券", "银行", "黄金", "债"
        ).any { contains(it, ignoreCase = true) }

    /**
     * Tries the search queries in order and stops at the first that returns results; each try is a
     * network search.
     */
    private suspend fun hasFundNameSearchCandidates(name: String): Boolean =
        toFundImportSearchQueries(name).any { query ->
            repository.searchFunds(query).isNotEmpty()
        }

    /**
     * Any letter, or any character in the CJK unified ideograph range, counts.
     */
    private fun String.hasFundNameTextSignal(): Boolean =
        any { it.isLetter() || it in '\u4E00'..'\u9FFF' }

    /**
     * Blank, "-" and "--" are placeholders and count as no value.
     */
    private fun String.hasWatchValue(): Boolean =
        trim().let { it.isNotBlank() && it != "-" && it != "--" }

    /**
     * The authority must match the FileProvider declared as packageName + ".fileprovider". The
     * read grant lets the installer open the content URI, and NEW_TASK is needed because the
     * activity is started from the application context.
     */
    private fun installApk(file: File) {
        val app = getApplication<Application>()
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        app.startActivity(intent)
    }

    /**
     * A random UUID is created on first use and stored, so later calls return the same id. It is
     * sent with each AI import request.
     */
    private fun installId(): String {
        prefs.getString("install_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    private fun isAiScreenshotImportConfigured(): Boolean =
        aiServiceEndpointStr.value.isNotBlank()

    /**
     * True when any loaded index reports the open status and has a secid starting with 0. or 1. It
     * reflects only the last refreshMarketIndicesNow result.
     */
    private fun isCnModelMarketOpen(): Boolean =
        marketIndices.any {
            it.status == "开盘" && (it.secid.startsWith("0.") || it.secid.startsWith("1."))
        }

    /**
     * Needs an exact match after normalizedHeaderText, so "Fund_Code" becomes "fundcode" and
     * matches, while a header with extra words does not.
     */
    private fun String.isFundCodeHeader(): Boolean {
        val text = normalizedHeaderText()
        return text in listOf("基金代码", "代码", "fundcode", "code")
    }

    /**
     * Needs an exact match after normalisation. This list must include every header
     * exportBackupCsv writes, so a backup can be read back.
     */
    private fun String.isHoldingAmountHeader(): Boolean {
        val text = normalizedHeaderText()
        return text in listOf(
            "持有金额", "持仓金额", "当前市值", "持仓市值", "市值",
            "金额", "投入金额", "amount", "currentvalue", "holdingamount",
            "holdingvalue", "marketvalue", "value"
        )
    }

    /**
     * Needs an exact match against the cost-price headers after normalisation.
     */
    private fun String.isHoldingCostPriceHeader(): Boolean {
        val text = normalizedHeaderText()
        return text in listOf(
            "持仓成本价", "成本价", "持有成本价", "成本净值", "持仓成本", "成本",
            "costprice", "holdingcostprice"
        )
    }

    /**
     * A row is a header when its joined cells contain a fund word, an amount or market-value word,
     * and a code or name word.
     */
    private fun List<String>.isHoldingImportHeader(): Boolean {
        val text = joinToString("")
        return text.contains("基金") &&
                (text.contains("金额") || text.contains("市值")) &&
                (text.contains("代码") || text.contains("名称"))
    }

    /**
     * Blank lines, separator-only lines and total rows are noise.
     */
    private fun String.isImportNoiseLine(): Boolean {
        val text = trim()
        if (text.isBlank()) return true
        if (text.matches(Regex("^[-|:\\s]+$"))) return true
        if (text.contains("合计") || text.contains("总资产") || text.contains("总计")) return true
        val noiseWords = listOf("以下", "识别结果", "说明", "注意", "要求", "仅供参考", "不要输出", "截图中")
        val isNoise = noiseWords.any { text.contains(it) }
        // 说明行不含表格分隔符或基金代码时，才按噪声过滤。
        if (isNoise && !text.contains("|") && fundCodeRegex.find(text) == null) return true
        return false
    }

    /**
     * Decides in this order. A code label on the line says yes. An amount line, or the line just
     * after one, says no, and so do metric words. A fund name on the same line says yes. Otherwise
     * a fund name within three lines either side decides.
     */
    private fun isLikelyScreenshotFundCode(lines: List<String>, index: Int, code: String): Boolean {
        val line = lines.getOrElse(index) { "" }
        val compact = line.normalizedHeaderText()
        if (compact.contains("基金代码") || compact == "代码" || compact.contains("代码$code")) return true
        if (line.isScreenshotAmountLine()) return false
        if (lines.getOrNull(index - 1)?.isScreenshotAmountLine() == true) return false

        val metricWords = listOf("金额", "市值", "收益", "盈亏", "净值", "份额", "成本", "涨跌", "资产")
        if (metricWords.any { compact.contains(it) }) return false
        if (toPotentialFundName(line.replace(code, " ")) != null) return true

        // A fund name within three lines around the code also counts.
        val start = (index - 3).coerceAtLeast(0)
        val end = (index + 3).coerceAtMost(lines.size - 1)
        return (start..end).any { i ->
            i != index && toPotentialFundName(lines[i]) != null
        }
    }

    /**
     * True for a non-empty row in which every cell is at least two dashes with optional colons,
     * such as "---" or ":--:".
     */
    private fun List<String>.isMarkdownSeparatorRow(): Boolean =
        isNotEmpty() && all { cell -> cell.trim().matches(Regex(":?-{2,}:?")) }

    /**
     * A token counts as a table number when it has a decimal point, a percent sign or at least
     * four digits. "12.5", "3%" and "1,234" qualify and "12" does not, so short numbers stay in a
     * fund name.
     */
    private fun String.isOcrTableNumberToken(): Boolean {
        val text = trim()
            .trim(',', '，', ':', '：')
            .replace("¥", "")
            .replace("￥", "")
            .replace(",", "")
        if (!text.matches(Regex("[+-]?\\d+(?:\\.\\d+)?%?"))) return false
        return text.contains(".") || text.contains("%") || text.filter(Char::isDigit).length >= 4
    }

    /**
     * Accepts numbers whose zero-padded form equals the code, so "1" and "1.00" match "000001",
     * covering spreadsheets that drop leading zeros.
     */
    private fun String.isSameFundCodeToken(fundCode: String): Boolean {
        val compact = replace(",", "")
        val match = Regex("^(\\d{1,6})(?:\\.0+)?$").matchEntire(compact) ?: return false
        val code = match.groupValues[1]
        return code.padStart(6, '0') == fundCode
    }

    // A line that names a fund, by a recognised fund name or a labelled fund code.
    private fun String.isScreenshotFundLine(): Boolean =
        toPotentialFundName(this) != null || extractFundCodeToken(allowPlainCode = false).isNotBlank()

    /**
     * Exclusion words are checked first, so a line that mentions both an amount and profit is not
     * an amount line.
     */
    private fun String.isScreenshotAmountLine(): Boolean {
        val normalized = normalizedHeaderText()
        if (listOf("收益", "盈亏", "成本", "净值", "份额", "涨跌", "日收益").any { it in normalized }) {
            return false
        }
        return listOf("持有金额", "持仓金额", "持有市值", "持仓市值", "参考市值", "当前市值", "资产", "金额", "市值").any { it in normalized }
    }

    private fun String.isScreenshotCostLine(): Boolean {
        val normalized = normalizedHeaderText()
        return listOf("持仓成本价", "持有成本价", "成本价", "成本净值", "成本").any { it in normalized }
    }

    /**
     * Matches a currency sign, a decimal number, or an integer of four or more digits that is not
     * a six-digit code. "1234" and "1.5" qualify; "123456" and "12" do not.
     */
    private fun String.looksLikeImportAmountCell(): Boolean {
        val cell = trim().replace(",", "")
        if ("¥" in cell || "￥" in cell) return true
        if (Regex("^[+-]?\\d+\\.\\d+$").matches(cell)) return true
        return Regex("^[+-]?\\d{4,}$").matches(cell) && !fundCodeRegex.matches(cell)
    }

    /**
     * Loads the remote AI settings in the background; on failure the endpoint, limit and flag keep
     * their current values.
     */
    private fun loadAiConfig() {
        viewModelScope.launch {
            try {
                val config = configManager.getAiScreenshotImportConfig()
                aiServiceEndpointStr.value = config.endpoint
                // Negative limits are treated as 0. The feature is enabled only when an endpoint
                // is configured, the flag is on and the user has not switched it off.
                aiDailyLimit.value = config.dailyLimit.coerceAtLeast(0)
                aiScreenshotImportEnabled.value =
                    isAiScreenshotImportConfigured() && config.enabled &&
                        prefs.getBoolean(AI_SCREENSHOT_IMPORT_ENABLED_KEY, true)
            } catch (e: Exception) {
                // 忽略配置加载错误
            }
        }
    }

    // ==================== 基金自定义顺序 ====================

    private fun loadFundCustomOrder() {
        // Reads the key that saveFundCustomOrder writes. Blank entries are dropped and unreadable
        // JSON clears the order. normalizeFundCustomOrder runs even when nothing was saved,
        // building the order from funds and saving it when it changed.
        prefs.getString(KEY_FUND_CUSTOM_ORDER, null)?.let { json ->
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val order: List<String> = gson.fromJson(json, type) ?: emptyList()
                customFundOrder.clear()
                customFundOrder.addAll(order.map { it.trim() }.filter { it.isNotBlank() })
            } catch (e: Exception) {
                e.printStackTrace()
                customFundOrder.clear()
            }
        }
        normalizeFundCustomOrder()
    }

    /**
     * Uses the saved configs when present, else the defaults, then normalises them. A saved list
     * from an older order schema that matches the legacy default order is reordered once. Saving
     * afterwards stamps the current schema version, so the migration does not repeat.
     */
    private fun loadIndexConfigs() {
        val json = prefs.getString("index_configs", null)
        val savedConfigs = if (json != null) {
            val type = object : TypeToken<List<IndexConfig>>() {}.type
            gson.fromJson<List<IndexConfig>>(json, type)
        } else {
            FundDatabase.defaultIndexConfigs
        }
        val normalizedConfigs = FundDatabase.normalizeIndexConfigs(savedConfigs)
        val orderSchemaVersion = prefs.getInt(KEY_INDEX_ORDER_SCHEMA_VERSION, 0)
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
        // Saves on first run, whenever normalisation or migration changed the list, or when the
        // stored schema version is old.
        if (json == null || configs != savedConfigs || orderSchemaVersion < INDEX_ORDER_SCHEMA_VERSION) {
            saveIndexConfigs()
        }
    }

    // ==================== 持仓数据 ====================

    private fun loadPortfolioData() {
        // Restores the snapshot, or the separate funds and holdings keys when no snapshot exists,
        // then runs the three migrations. With estimation off the estimate fields are stripped.
        // The portfolio is saved only if a migration changed something.
        val restoredSnapshot = restorePortfolioSnapshot()
        if (!restoredSnapshot) {
            restoreLegacyPortfolioData()
        }
        val changedHoldings = migrateHoldingCostPricesIfNeeded()
        val changedConfirmedChange = migrateConfirmedChangeIfNeeded()
        val changedFundEstimation = migrateEstimateFieldsIfNeeded()
        if (!fundEstimationEnabled.value) {
            clearFundEstimationAndRevalue()
        }
        calculateTotalProfit(persist = changedHoldings || changedConfirmedChange || changedFundEstimation)
    }

    // ==================== 自选行情 ====================

    internal fun loadWatchReturnCache(cacheKey: String): Map<String, WatchPeriodReturnCache> {
        // A missing key or unreadable JSON gives an empty cache.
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
            // key also leaves it untouched. Items follow their saved order; the sort is stable, so
            // equal orders keep their stored sequence.
            watchlistItems.addAll(items.sortedWith(LoadWatchlistOrderComparator()))
            // Placeholders appear right away, so saved items show before any quote fetch.
            ensureWatchQuotePlaceholders()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Funds match on type and code. Stocks also need equal secids, unless either side's secid is
     * blank.
     */
    private fun WatchlistItem.matchesWatchSearchResult(result: WatchSearchResult): Boolean {
        if (type != result.type || code != result.code) return false
        return when (type) {
            WatchItemType.FUND -> true
            else -> secid.isBlank() || result.secid.isBlank() || secid == result.secid
        }
    }

    /**
     * Each period takes the first real value among fresh, old and cached, else "-". A fresh week
     * of "-" with an old week of "1.2%" gives "1.2%".
     */
    private fun mergePeriodReturns(
        fresh: PeriodReturnSet,
        old: PeriodReturnSet?,
        cached: PeriodReturnSet?
    ): PeriodReturnSet {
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

    /**
     * Merges candidates with the same code, or the same name when the code is blank, keeping
     * first-seen order and the first id. Amounts add up (1000 and 500 give "1500"), and profit and
     * cost keep the first non-blank value. Selection is kept if either was selected, and a flag
     * stays uncertain only if both were. Candidates without a code or name are dropped.
     */
    private fun mergeScreenshotCandidates(candidates: List<ScreenshotImportCandidate>): List<ScreenshotImportCandidate> {
        val map = linkedMapOf<String, ScreenshotImportCandidate>()
        candidates.forEach { candidate ->
            val key = candidate.code.ifBlank { candidate.name }
            if (key.isBlank()) return@forEach
            val previous = map[key]
            map[key] = if (previous == null) {
                candidate
            } else {
                val amount = (previous.amountInput.toDoubleOrNull() ?: 0.0) +
                    (candidate.amountInput.toDoubleOrNull() ?: 0.0)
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

    /**
     * Merges a fetched fund quote into its row. Each field takes the fresh value when it is
     * meaningful, else the previous row's, else a placeholder built from the item.
     * dailyChangeSource follows whichever dailyChange was kept.
     */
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

    /**
     * Stock version of the same merge. trend and isPositive follow the fresh quote only when it
     * brought a real value.
     */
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

    /**
     * Fills a missing confirmed change from the current change, or with empty text, and returns
     * whether any entry changed so startup knows to save.
     */
    private fun migrateConfirmedChangeIfNeeded(): Boolean {
        var changed = false
        funds.indices.forEach { index ->
            val fund = funds[index]
            if (fund.confirmedChange == null) {
                funds[index] = fund.copy(
                    confirmedChange = fund.change ?: ""
                )
                changed = true
            }
        }
        return changed
    }

    /**
     * Replaces a null estimate change or time with empty strings. Gson can leave such fields null
     * when the saved JSON lacks them.
     */
    private fun migrateEstimateFieldsIfNeeded(): Boolean {
        var changed = false
        funds.indices.forEach { index ->
            val fund = funds[index]
            val estimateChange = fund.estimateChange ?: ""
            val estimateTime = fund.estimateTime ?: ""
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

    /**
     * Corrects each holding's cost in place through normalizeHoldingCostPrice and reports whether
     * any changed.
     */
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

    /**
     * Rewrites Chinese numerals before month or year words as digits, so "三个月" becomes "3个月". A
     * numeral that toSimpleChineseNumber cannot read is left as it was.
     */
    private fun String.normalizeChineseDurationNumbers(): String {
        return replace(Regex("([零一二两三四五六七八九十]+)(个月|月|年)")) { match ->
            val number = toSimpleChineseNumber(match.groupValues[1])
            if (number == null) match.value else "$number${match.groupValues[2]}"
        }
    }

    /**
     * Month return of a stock quote as a number; null for placeholders.
     */
    private val monthReturnOf: (WatchStockQuote) -> Double? =
        { quote -> percentValue(quote.returns.month) }

    /**
     * Keeps saved codes that are still funds, once each, then appends funds missing from the
     * order, in list order. Saved [B, X, A, B] with funds [A, B, C] becomes [B, A, C]. Saves only
     * when the order changed and persist is true.
     */
    private fun normalizeFundCustomOrder(persist: Boolean = true) {
        val fundCodes = funds.map { fund -> fund.code }.toSet()
        val savedValidCodes = customFundOrder
            .map { code -> code.trim() }
            .filter { code -> code in fundCodes }
            .distinct()
        val normalized = savedValidCodes + funds
            .map { fund -> fund.code }
            .filterNot { code -> code in customFundOrder }
        if (normalized != customFundOrder.toList()) {
            customFundOrder.clear()
            customFundOrder.addAll(normalized)
            if (persist) saveFundCustomOrder()
        }
    }

    /**
     * ALL is removed. An empty set means no filter, and saveFundTypeFilters stores it as "ALL".
     */
    private fun normalizeFundTypeFilters(
        filters: Set<FundTypeFilter>
    ): Set<FundTypeFilter> {
        return filters
            .filterNot { filter -> filter == FundTypeFilter.ALL }
            .toSet()
    }

    /**
     * Sorts by order and renumbers from 0 to n−1, closing gaps left by removals, then saves.
     */
    private fun normalizeWatchlistOrder() {
        val normalized = watchlistItems
            .sortedBy { item -> item.order }
            .mapIndexed { index, item -> item.copy(order = index) }
        watchlistItems.clear()
        watchlistItems.addAll(normalized)
        saveWatchlist()
    }

    // 成本若明显是总金额而非单价，则按份额折算为成本价
    private fun normalizeHoldingCostPrice(holding: FundHolding, entry: FundEntry?): Boolean {
        // Example: 400 shares worth 1000 give a unit price of 2.5. A cost of 1000 exceeds 2.5 × 5
        // = 12.5, so it becomes 1000 / 400 = 2.5. Without any unit price, a cost of at least 100
        // is treated as a total.
        if (holding.shares <= 0.0 || holding.cost <= 0.0) return false
        val currentUnitPrice = when {
            holding.currentValue > 0.0 -> holding.currentValue / holding.shares
            entry != null -> entry.valuationNav.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
        val looksLikeAmount = if (currentUnitPrice > 0.0) {
            holding.cost > currentUnitPrice * LEGACY_TOTAL_COST_NAV_MULTIPLIER
        } else {
            holding.cost >= LEGACY_TOTAL_COST_THRESHOLD
        }
        if (!looksLikeAmount) return false
        holding.cost /= holding.shares
        return true
    }

    /**
     * Removes ASCII and ideographic spaces.
     */
    private fun String.normalizeHeaderCell(): String = trim()
        .replace(" ", "")
        .replace("　", "")

    // 表头与首行数据粘在同一行时，在表头后断行
    private fun String.normalizePastedHoldingTableText(): String =
        Regex("(\u57fa\u91d1\u540d\u79f0\\s*[|\uff5c]\\s*\u57fa\u91d1\u4ee3\u7801\\s*[|\uff5c]\\s*\u6301\u6709\u91d1\u989d\\s*[|\uff5c]\\s*\u6301\u6709\u6536\u76ca\\s*[|\uff5c]\\s*\u6301\u4ed3\u6210\u672c\u4ef7)\\s+")
            .replace(this, "\$1\n")

    /**
     * Lowercases and unifies brackets, then drops bracketed parts, the listed currency words and
     * separators. It then rewrites Chinese duration numbers and strips one share-class suffix, so
     * variants of a name compare equal.
     */
    private fun String.normalizedFundNameForMatch(): String {
        val lowered = lowercase(Locale.CHINA)
            .replace("\uff08", "(")
            .replace("\uff09", ")")
        val withoutBrackets = Regex("\\([^)]*\\)").replace(lowered, "")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u7f8e\u5143", "")
            .replace("\u6e2f\u5e01", "")
        return Regex("[\\s\u00b7\u2022,\uff0c\u3002:\uff1a/\\\\_-]+").replace(withoutBrackets, "")
            .normalizeChineseDurationNumbers()
            .stripFundShareClassSuffix()
    }

    /**
     * Lowercases with Locale.US and strips a byte-order mark, whitespace, underscores, hyphens and
     * brackets, then removes two listed words. The header and line checks compare against this
     * form.
     */
    private fun String.normalizedHeaderText(): String {
        val lowered = trim().trimStart('\uFEFF').lowercase(Locale.US)
        return Regex("[\\s_\\-\uff08\uff09()]+").replace(lowered, "")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u5143", "")
    }

    /**
     * Only shows a message when the code is already listed. Clears the three inputs but keeps
     * holdingInputMode, so the last mode chosen stays selected.
     */
    private fun openAddDialog(code: String, name: String, fundType: String) {
        if (funds.any { fund -> fund.code == code }) {
            showMessage("\u8be5\u57fa\u91d1\u5df2\u5728\u9996\u9875\u5217\u8868\u4e2d")
            return
        }
        pendingFundCode.value = code
        pendingFundName.value = name
        pendingFundType.value = fundType
        holdingAmountInput.value = ""
        holdingSharesInput.value = ""
        holdingCostInput.value = ""
        showAddDialog.value = true
    }

    /**
     * Needs NEW_TASK because it starts from the application context.
     */
    private fun openExternalUrl(url: String) {
        val application: Context = getApplication<Application>()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(intent)
    }

    /**
     * A small CSV parser. A doubled quote inside quotes is a literal quote, and other quotes
     * toggle quoting. CR, LF or CRLF end a row only outside quotes. a,"b,""c""" gives [a, b,"c"].
     * It always returns at least one row, so empty text gives one row with one empty cell.
     */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var index = 0

        while (index < text.length) {
            val char = text[index]
            when {
                char == '"' && inQuotes && index + 1 < text.length && text[index + 1] == '"' -> {
                    cell.append('"')
                    index++
                }
                char == '"' -> {
                    inQuotes = !inQuotes
                }
                char == ',' && !inQuotes -> {
                    row.add(cell.toString())
                    cell.clear()
                }
                (char == '\n' || char == '\r') && !inQuotes -> {
                    if (char == '\r' && index + 1 < text.length && text[index + 1] == '\n') {
                        index++
                    }
                    row.add(cell.toString())
                    rows.add(row.toList())
                    row.clear()
                    cell.clear()
                }
                else -> cell.append(char)
            }
            index++
        }
        row.add(cell.toString())
        rows.add(row.toList())
        return rows
    }

    /**
     * Tries header- or position-based parsing of CSV rows first, and falls back to line-by-line
     * loose parsing only when that yields nothing.
     */
    private fun parseFundAmountImports(rawCsv: String): List<CsvHoldingImport> {
        val expandedRows = parseCsv(rawCsv).map { it.expandLooseCsvCells() }

        val nonBlankRows = expandedRows
            .filter { row -> row.any { cell -> cell.isNotBlank() } }

        val structuredImports = if (nonBlankRows.isNotEmpty()) {
            parseStructuredFundAmountImports(nonBlankRows)
        } else {
            emptyList()
        }
        if (structuredImports.isNotEmpty()) return structuredImports

        return parseLooseFundAmountImports(rawCsv)
    }

    private fun parseLooseFundAmountImports(rawCsv: String): List<CsvHoldingImport> {
        val imports = linkedMapOf<String, CsvHoldingImport>()
        rawCsv.split(Regex("\\r\\n|\\n|\\r"))
            .map { line -> line.trim().trimStart('\uFEFF') }
            .filter { line -> line.isNotBlank() }
            .forEach { line ->
                val candidate = toLooseCsvHoldingImport(line) ?: return@forEach
                val previous = imports[candidate.code]
                imports[candidate.code] = previous?.copy(
                    amount = previous.amount + candidate.amount,
                    costPrice = candidate.costPrice.takeIf { cost -> cost > 0.0 } ?: previous.costPrice
                ) ?: candidate
            }
        return imports.values.toList()
    }

    /**
     * Parses each non-noise line on its own, giving at most 50 drafts. The amount is the number
     * after the first amount label not closely followed by a profit, rate, share or cost word;
     * failing that, the largest loose number. Profit and cost come from their own labels.
     */
    private fun parseLoosePastedHoldingDrafts(lines: List<String>): List<PastedHoldingDraft> {
        return lines.mapNotNull { line ->
            if (line.isImportNoiseLine()) return@mapNotNull null
            val code = line.extractFundCodeToken(false)
            val name = line.extractPastedFundName(code)
            if (code.isBlank() && name.isBlank()) return@mapNotNull null
            val amount = line.extractLabeledImportNumber(
                labels = listOf("持有金额", "持仓金额", "持有市值", "当前金额", "市值", "金额"),
                forbidden = listOf("收益", "收益率", "份额", "成本")
            )?.takeIf { value -> value >= 0.0 } ?: line.extractLooseAmountCandidate(code)
            PastedHoldingDraft(
                code = code,
                name = name,
                amount = amount,
                profit = line.extractLabeledImportNumber(listOf("持有收益", "累计收益", "持仓收益", "盈亏"), listOf("率")),
                costPrice = line.extractLabeledImportNumber(listOf("持仓成本价", "成本价", "成本净值"), emptyList())
                    ?.takeIf { value -> value > 0.0 }
            )
        }.take(50)
    }

    /**
     * Parses pasted text into candidates: table rows when a header is found, otherwise loose
     * lines. Each draft is resolved by code search or name lookup, and a missing amount becomes
     * "0" and is flagged uncertain. Ids use the draft index, so skipped drafts leave gaps. At most
     * 50 are returned.
     */
    private suspend fun parsePastedHoldingCandidates(text: String): List<ScreenshotImportCandidate> {
        val lines = toImportContentLines(text.normalizePastedHoldingTableText())
        if (lines.isEmpty()) return emptyList()
        val tableDrafts = parsePastedTableDrafts(lines)
        val drafts = tableDrafts.ifEmpty { parseLoosePastedHoldingDrafts(lines) }
        return drafts.mapIndexedNotNull { index, draft ->
            val codeFromCode = draft.code.extractFundCodeToken()
            val code = codeFromCode.ifBlank { draft.name.extractFundCodeToken(false) }
            val matched = when {
                code.isNotBlank() -> repository.searchFunds(code).firstOrNull()
                draft.name.isNotBlank() -> resolveImportedFundName(draft.name)
                else -> null
            }
            val finalCode = code.ifBlank { matched?.code.orEmpty() }
            val finalName = draft.name.ifBlank { matched?.shortName.orEmpty() }
            if (finalCode.isBlank() && finalName.isBlank()) return@mapIndexedNotNull null
            ScreenshotImportCandidate(
                id = "paste_$index",
                code = finalCode,
                name = finalName,
                amountInput = draft.amount?.coerceAtLeast(0.0)?.toBackupNumber()?.takeIf { it.isNotBlank() } ?: "0",
                profitInput = draft.profit?.toBackupNumber().orEmpty(),
                costInput = draft.costPrice
                    ?.takeIf { value -> value > 0.0 }
                    ?.toBackupCostPriceNumber()
                    .orEmpty(),
                source = "粘贴",
                selected = finalCode.matches(Regex("\\d{6}")) || finalName.isNotBlank(),
                amountUncertain = draft.amount == null || draft.amount <= 0.0,
                codeUncertain = finalCode.matches(Regex("\\d{6}")).not() && finalName.isBlank()
            )
        }.take(50)
    }

    /**
     * Finds the first header row among rows with at least three cells and locates columns by
     * keyword. A missing column has index -1, and getOrNull(-1) returns null, so that field stays
     * null. Total rows are skipped, and rows with neither code nor name are dropped.
     */
    private fun parsePastedTableDrafts(lines: List<String>): List<PastedHoldingDraft> {
        val rows = lines
            .map { it.splitImportCells() }
            .filter { it.size >= 3 && !it.isMarkdownSeparatorRow() }
        val headerIndex = rows.indexOfFirst { row -> row.isHoldingImportHeader() }
        if (headerIndex < 0) return emptyList()

        val header = rows[headerIndex].map { it.normalizeHeaderCell() }
        val nameIndex = header.indexOfFirst { h -> h.contains("基金名称") || h == "名称" || h.contains("基金") }
        val codeIndex = header.indexOfFirst { h -> h.contains("基金代码") || h == "代码" || h.contains("编码") }
        val amountIndex = header.indexOfFirst { h ->
            (h.contains("持有金额") || h.contains("持仓金额") || h.contains("持有市值") || h.contains("当前金额") || h == "市值" || h == "金额") && !h.contains("收益")
        }
        val profitIndex = header.indexOfFirst { h ->
            (h.contains("持有收益") || h.contains("累计收益") || h.contains("持仓收益") || h.contains("盈亏")) && !h.contains("率")
        }
        val costIndex = header.indexOfFirst { h ->
            h.contains("持仓成本价") || h.contains("成本价") || h.contains("成本净值")
        }
        // A row with far more cells than the header holds several holdings pasted on one line.
        val dataRows = rows
            .drop(headerIndex + 1)
            .flatMap { row ->
                if (row.size > header.size + 2) row.splitFlatPastedHoldingRows(header.size) else listOf(row)
            }

        return dataRows.mapNotNull { row ->
            if (row.any { it.contains("合计") || it.contains("总资产") }) return@mapNotNull null
            val codeCell = row.getOrNull(codeIndex).orEmpty()
            // A code cell that looks like an amount is ignored, so a misaligned row does not read
            // its amount as a code.
            var fundCode = if (codeCell.looksLikeImportAmountCell()) "" else codeCell.extractFundCodeToken().orEmpty()
            if (fundCode.isBlank()) {
                // Fall back to the first code-like cell outside the numeric columns.
                val skipColumns = listOf(amountIndex, profitIndex, costIndex).filter { it >= 0 }.toSet()
                fundCode = row.withIndex()
                    .filter { it.index !in skipColumns }
                    .mapNotNull { it.value.extractFundCodeToken(false).takeIf { code -> code.isNotBlank() } }
                    .firstOrNull()
                    .orEmpty()
            }
            val fundName = row.getOrNull(nameIndex)?.cleanPastedFundName().orEmpty()
            // Negative amounts are dropped, profit keeps its sign, and cost must be positive.
            val amount = row.getOrNull(amountIndex)?.let { toSignedImportDoubleOrNull(it) }?.takeIf { it >= 0.0 }
            val profit = row.getOrNull(profitIndex)?.let { toSignedImportDoubleOrNull(it) }
            val costPrice = row.getOrNull(costIndex)?.let { toSignedImportDoubleOrNull(it) }?.takeIf { it > 0.0 }
            if (fundCode.isBlank() && fundName.isBlank()) return@mapNotNull null
            PastedHoldingDraft(fundCode, fundName, amount, profit, costPrice)
        }
    }

    /**
     * Splits OCR text into cleaned lines, detects the source and builds drafts. Each draft is
     * resolved to a fund by code search or name lookup, and duplicates are then merged by code or
     * name.
     */
    private suspend fun parseScreenshotImportCandidates(text: String): List<ScreenshotImportCandidate> {
        val lines = text.split(Regex("\\r\\n|\\n|\\r"))
            .map { it.cleanOcrLine() }
            .filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        val sourceType = detectScreenshotSource(lines)
        val drafts = buildScreenshotDrafts(lines, sourceType)
        return drafts
            .mapIndexed { index, draft ->
                val codeFromCode = draft.code.extractFundCodeToken().orEmpty()
                val codeFromName = if (codeFromCode.isNotBlank()) {
                    codeFromCode
                } else {
                    draft.name.extractFundCodeToken(false).orEmpty()
                }
                val searchResult = when {
                    codeFromName.isNotBlank() -> repository.searchFunds(codeFromName).firstOrNull()
                    draft.name.isNotBlank() -> resolveImportedFundName(draft.name)
                    else -> null
                }
                val code = codeFromName.ifBlank { searchResult?.code.orEmpty() }
                val name = draft.name.ifBlank { searchResult?.shortName.orEmpty() }
                val amount = draft.amount?.toBackupNumber()?.takeIf { it.isNotBlank() } ?: "0"
                val cumulativeProfit = draft.profit?.toBackupNumber().orEmpty()
                val costPrice = draft.costPrice?.toBackupCostPriceNumber().orEmpty()
                // Missing amounts are stored as "0" and flagged uncertain. Selection requires a
                // six-digit code or a name, and codeUncertain marks exactly the rows that have
                // neither.
                ScreenshotImportCandidate(
                    id = "ocr_$index",
                    code = code,
                    name = name,
                    amountInput = amount,
                    profitInput = cumulativeProfit,
                    costInput = costPrice,
                    source = sourceType,
                    selected = code.matches(Regex("\\d{6}")) || name.isNotBlank(),
                    amountUncertain = draft.amountUncertain || draft.amount == null,
                    codeUncertain = code.matches(Regex("\\d{6}")).not() && name.isBlank()
                )
            }
            .let { mergeScreenshotCandidates(it) }
    }

    /**
     * The first row is a header when any cell is a recognised code, amount or cost header. With a
     * header, rows read their columns; without one, they use the heuristic search. Rows lacking a
     * code or a positive amount are dropped. Rows with the same code merge: 1000 and 500 give
     * 1500, and the cost takes the last positive value, or else the first.
     */
    private fun parseStructuredFundAmountImports(rows: List<List<String>>): List<CsvHoldingImport> {
        val firstRow = rows.first().map { it.trim().trim('\uFEFF') }
        val codeIndex = firstRow.indexOfFirst { cell -> cell.isFundCodeHeader() }
        val amountIndex = firstRow.indexOfFirst { cell -> cell.isHoldingAmountHeader() }
        val costPriceIndex = firstRow.indexOfFirst { cell -> cell.isHoldingCostPriceHeader() }
        val hasHeader = codeIndex >= 0 || amountIndex >= 0 || costPriceIndex >= 0
        val dataRows = if (hasHeader) rows.drop(1) else rows

        return dataRows
            .mapNotNull { row ->
                val code = row.extractFundCode(if (hasHeader) codeIndex else -1)
                    ?: return@mapNotNull null
                val amount = row.extractHoldingAmount(if (hasHeader) amountIndex else -1, code)
                    ?: return@mapNotNull null
                val costPrice = row.extractHoldingCostPrice(if (hasHeader) costPriceIndex else -1, code, amount)
                CsvHoldingImport(code, amount, costPrice ?: 0.0)
            }
            .filter { it.amount > 0.0 }
            .groupBy { it.code }
            .map { (code, items) ->
                CsvHoldingImport(
                    code = code,
                    amount = items.sumOf { it.amount },
                    costPrice = items.map { it.costPrice }.lastOrNull { it > 0.0 } ?: items.first().costPrice
                )
            }
    }

    /**
     * Parses a percent string: "+3.2%" gives 3.2 and "-1.5%" gives -1.5; blank or dash
     * placeholders give null.
     */
    private fun percentValue(value: String): Double? {
        val clean = value.trim()
        if (clean.isBlank() || clean == "-" || clean == "--") return null
        return clean.removePrefix("+").removeSuffix("%").toDoubleOrNull()
    }

    /**
     * Doubles quotes, and wraps the value in quotes only when it holds a comma, quote or line
     * break: a"b becomes "a""b".
     */
    private fun csvField(value: String): String {
        val escaped = value.replace("\"", "\"\"")
        return if (escaped.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"$escaped\""
        } else {
            escaped
        }
    }

    private fun isWatchedStock(keys: Set<String>, quote: WatchStockQuote): Boolean {
        return keys.contains(watchItemKey(quote.code, quote.secid))
    }

    /**
     * Runs on the IO dispatcher. It decodes the image, re-encodes it as JPEG at quality 70 and
     * returns Base64 without line breaks. If the encoded text exceeds 1800 KB,
     * showScreenshotReadError runs and an AiImportException is thrown. Undecodable bytes are
     * encoded as they are, without that size check.
     */
    private suspend fun readCompressedScreenshotBase64(uri: Uri): String = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>().applicationContext
        val input = ctx.contentResolver.openInputStream(uri)
            ?: error("Cannot read image")
        val original = input.use { it.readBytes() }

        val bmp = BitmapFactory.decodeByteArray(original, 0, original.size)
        if (bmp != null) {
            val out = ByteArrayOutputStream()
            // 截图用 JPEG 压缩
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
            val compressed = out.toByteArray()
            val origKb = original.size / 1024
            val compKb = compressed.size / 1024
            val wh = "${bmp.width}×${bmp.height}"
            // Width, height and sizes are read before recycle, which frees the pixel memory.
            bmp.recycle()
            val base64Val = Base64.encodeToString(compressed, Base64.NO_WRAP)
            val sizeDesc = "📷 图片压缩：$wh ${origKb}KB→${compKb}KB"
            val base64Kb = base64Val.length / 1024
            if (base64Kb > 1800) {
                val errMsg = "图片过大（${base64Kb}KB > 1800KB），请截取更少基金"
                // UI state is written on the main dispatcher.
                withContext(Dispatchers.Main) { showScreenshotReadError(errMsg) }
                throw AiImportException(errMsg, AiErrorType.CONFIG)
            }
            // 更新 UI
            withContext(Dispatchers.Main) { showScreenshotProgress(sizeDesc) }
            base64Val
        } else {
            // 无法解码时回退原始字节
            Base64.encodeToString(original, Base64.NO_WRAP)
        }
    }

    /**
     * Reads the image from the content URI, runs ML Kit text recognition and returns the non-blank
     * lines joined with line breaks.
     */
    private suspend fun recognizeScreenshotText(uri: Uri): String {
        val ctx = getApplication<Application>().applicationContext
        val inputImage = InputImage.fromFilePath(ctx, uri)

        // Holdings screenshots are Chinese, so the Chinese-script recognizer reads them (it reads Latin letters and
        // digits too).
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        try {
            val result = recognizer.process(inputImage).await()

            // 按 block 分组提取，block 内按行换行，去掉空行
            return result.textBlocks
                .joinToString("\n") { block ->
                    block.lines.joinToString("\n") { line -> line.text.trim() }
                }
                .lines()
                .filter { it.isNotBlank() }
                .joinToString("\n")
        } finally {
            // Closing in finally releases the recognizer even when processing fails.
            recognizer.close()
        }
    }

    /**
     * Refreshes one fund in the background with the loading flag set; errors are only logged.
     */
    private fun refreshFund(entry: FundEntry) {
        viewModelScope.launch {
            try {
                loading.value = true
                refreshFundNow(entry.code)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * Refetches one listed fund with the third fetchEstimate argument set to true and merges the
     * result. It then revalues the fund's holding and recalculates and saves the totals. Returns
     * quietly when the fund is not listed or no estimate comes back.
     */
    private suspend fun refreshFundNow(code: String) {
        val current = funds.firstOrNull { it.code == code } ?: return
        val estimate = repository.fetchEstimate(
            code,
            fundEstimationEnabled.value,
            true
        ) ?: return
        val updated = buildUpdatedEntry(current, estimate)
        replaceFundEntry(updated)

        val holding = holdings.firstOrNull { it.fundCode == code }
        if (holding != null) {
            updateHoldingValuation(holding, updated)
            replaceHolding(holding.copy())
        }
        calculateTotalProfit()
    }

    /**
     * Fetches estimates one after another and collects the updated entries and holdings, then
     * writes each list back once, keeping list order. Funds whose fetch returns null stay
     * unchanged. Holdings are revalued on copies, so the list receives new objects.
     */
    internal suspend fun refreshFundsInBatch(entries: List<FundEntry>) {
        if (entries.isEmpty()) return
        val updatedEntries = linkedMapOf<String, FundEntry>()
        val updatedHoldings = linkedMapOf<String, FundHolding>()
        entries.forEach { entry ->
            val estimate = repository.fetchEstimate(entry.code, fundEstimationEnabled.value, true)
                ?: return@forEach
            val updatedEntry = buildUpdatedEntry(entry, estimate)
            updatedEntries[updatedEntry.code] = updatedEntry
            holdings.firstOrNull { it.fundCode == updatedEntry.code }?.let { holding ->
                val updatedHolding = holding.copy().also { updateHoldingValuation(it, updatedEntry) }
                updatedHoldings[updatedHolding.fundCode] = updatedHolding
            }
        }
        if (updatedEntries.isEmpty() && updatedHoldings.isEmpty()) return
        if (updatedEntries.isNotEmpty()) {
            // Rebuilding from funds keeps the order and skips codes no longer listed.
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

    /**
     * Fetches the enabled indices and orders them for the home bar. An empty result keeps the old
     * list, so a failed fetch does not blank it.
     */
    internal suspend fun refreshMarketIndicesNow(): List<IndexData> {
        val indices = repository.fetchMarketIndices(indexConfigs.toList())
        val sorted = FundDatabase.sortHomeIndices(indices, indexConfigs.toList())
        if (sorted.isNotEmpty()) {
            marketIndices.clear()
            marketIndices.addAll(sorted)
        }
        return sorted
    }

    /**
     * Saves only when something was actually removed.
     */
    private fun removeFundsFromCustomOrder(codes: Set<String>) {
        if (codes.isNotEmpty() && customFundOrder.removeAll { it in codes }) {
            saveFundCustomOrder()
        }
    }

    /**
     * Does nothing when the code is not listed, unlike replaceHolding, which appends.
     */
    private fun replaceFundEntry(entry: FundEntry) {
        val index = funds.indexOfFirst { it.code == entry.code }
        if (index >= 0) {
            funds[index] = entry
        }
    }

    /**
     * Replaces the first holding with the same code, or appends when there is none.
     */
    private fun replaceHolding(holding: FundHolding) {
        val index = holdings.indexOfFirst { it.fundCode == holding.fundCode }
        if (index >= 0) {
            holdings[index] = holding
        } else {
            holdings.add(holding)
        }
    }

    /**
     * Resets the count when the stored date differs from the device's current date.
     */
    private fun resetAiScreenshotUsageIfNeeded() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        if (prefs.getString("ai_screenshot_import_usage_date", "") != today) {
            prefs.edit()
                .putString("ai_screenshot_import_usage_date", today)
                .putInt("ai_screenshot_import_usage_count", 0)
                .apply()
        }
    }

    /**
     * Tries the search queries in order. The first query whose results give a best name match
     * wins, and each query costs a network search.
     */
    private suspend fun resolveImportedFundName(name: String): FundSearchResult? {
        return toFundImportSearchQueries(name).firstNotNullOfOrNull { searchName ->
            repository.bestFundNameMatch(name, repository.searchFunds(searchName))
        }
    }

    /**
     * Cancels the running loop before launching the next, so only one loop is active, using the
     * normalised interval.
     */
    private fun restartAutoRefreshLoop() {
        autoRefreshJob?.cancel()
        val refreshSeconds = RefreshIntervalRange.normalize(refreshIntervalSeconds.value)
        autoRefreshJob = viewModelScope.launch {
            runAutoRefreshLoop(refreshSeconds)
        }
    }

    /**
     * Reads the separate funds and holdings keys. savePortfolioData still writes them, so they
     * stay in step with the snapshot.
     */
    private fun restoreLegacyPortfolioData() {
        val fundsJson = prefs.getString("funds", null)
        val holdingsJson = prefs.getString("holdings", null)
        if (fundsJson != null) {
            val fundsType = object : TypeToken<MutableList<FundEntry>>() {}.type
            funds.clear()
            funds.addAll(gson.fromJson<MutableList<FundEntry>>(fundsJson, fundsType))
        }
        if (holdingsJson != null) {
            val holdingsType = object : TypeToken<MutableList<FundHolding>>() {}.type
            holdings.clear()
            holdings.addAll(gson.fromJson<MutableList<FundHolding>>(holdingsJson, holdingsType))
        }
    }

    /**
     * Returns false for a missing key, a null parse or unreadable JSON, which makes the caller
     * fall back to the separate keys.
     */
    private fun restorePortfolioSnapshot(): Boolean {
        val raw = prefs.getString("portfolio_snapshot_v1", null) ?: return false
        return try {
            val snapshot = gson.fromJson(raw, PortfolioSnapshot::class.java) ?: return false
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
        prefs.edit().putString("home_fund_custom_order_v1", gson.toJson(customFundOrder.toList())).apply()
    }

    /**
     * An empty set is stored as "ALL", which savedFundTypeFilters reads back as empty.
     */
    private fun saveFundTypeFilters(key: String, filters: Set<FundTypeFilter>) {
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
     * Writes the snapshot and both separate lists in one edit.
     */
    private fun savePortfolioData() {
        val snapshot = PortfolioSnapshot(funds = funds.toList(), holdings = holdings.toList())
        prefs.edit()
            .putString("portfolio_snapshot_v1", gson.toJson(snapshot))
            .putString("funds", gson.toJson(snapshot.funds))
            .putString("holdings", gson.toJson(snapshot.holdings))
            .apply()
    }

    internal fun saveWatchReturnCache(key: String, values: Map<String, WatchPeriodReturnCache>) {
        prefs.edit().putString(key, gson.toJson(values)).apply()
    }

    private fun saveWatchlist() {
        prefs.edit().putString("market_watchlist_v1", gson.toJson(watchlistItems.toList())).apply()
    }

    private fun savedFundSortAscending(): Boolean =
        prefs.getBoolean("home_fund_sort_ascending", true)

    private fun savedFundSortOption(): FundSortOption {
        val saved = prefs.getString("home_fund_sort", null)
        return FundSortOption.values().firstOrNull { it.name == saved } ?: FundSortOption.CUSTOM
    }

    /**
     * Unknown names and ALL are dropped; "ALL" or blank gives the empty set, meaning no filter.
     */
    private fun savedFundTypeFilters(key: String): Set<FundTypeFilter> {
        val saved = prefs.getString(key, null) ?: ""
        if (saved.isBlank() || saved == "ALL") return emptySet()
        return saved.split(",")
            .mapNotNull { item -> FundTypeFilter.values().firstOrNull { it.name == item.trim() } }
            .filterNot { it == FundTypeFilter.ALL }
            .toSet()
    }

    private fun savedNewsCategoryFilters(): Set<String> {
        val saved = prefs.getString("news_category_filters", null) ?: return emptySet()
        return saved.split(",").filter { it.isNotBlank() }.toSet()
    }

    /**
     * Any stored value other than "stock" gives "sector".
     */
    private fun savedRankingType(): String {
        return when (prefs.getString("market_ranking_type", null)) {
            "stock" -> "stock"
            "sector" -> "sector"
            else -> "sector"
        }
    }

    /**
     * Maps the labelled values min_5, min_15, min_30 and manual to seconds and reads plain
     * numbers, falling back to 5. Every result then passes through RefreshIntervalRange.normalize.
     */
    private fun savedRefreshIntervalSeconds(): Int {
        return RefreshIntervalRange.normalize(
            when (val stored = prefs.getString("refresh_interval", null)) {
                "min_5" -> 5 * 60
                "min_15" -> 15 * 60
                "min_30" -> 30 * 60
                "manual" -> 5
                else -> stored?.toIntOrNull() ?: 5
            },
        )
    }

    /**
     * A stored market is kept only if it is the watchlist tab or a known market key.
     */
    private fun savedSelectedMarket(): String {
        return prefs.getString("market_selected", null)
            ?.takeIf { it == "自选" || FundDatabase.marketIndices.containsKey(it) }
            ?: "沪深京"
    }

    private fun savedSortOrder(): String {
        return prefs.getString("market_sort_order", null)
            ?.takeIf { it == "desc" || it == "asc" }
            ?: "desc"
    }

    private fun savedWatchFundFilters(): Set<WatchFundFilter> {
        // Old FundTypeFilter names map onto WatchFundFilter, and GLOBAL expands to both QDII and
        // OVERSEAS. "ALL", blanks and unknown names are dropped.
        val storedFilters = (prefs.getString("market_watch_fund_filter", null) ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "ALL" }
            .flatMap { name ->
                WatchFundFilter.values().firstOrNull { it.name == name }?.let { listOf(it) }
                    ?: when (FundTypeFilter.values().firstOrNull { it.name == name }) {
                        FundTypeFilter.EQUITY -> listOf(WatchFundFilter.EQUITY)
                        FundTypeFilter.BOND -> listOf(WatchFundFilter.BOND)
                        FundTypeFilter.INDEX -> listOf(WatchFundFilter.INDEX)
                        FundTypeFilter.GOLD -> listOf(WatchFundFilter.GOLD)
                        FundTypeFilter.GLOBAL -> listOf(WatchFundFilter.QDII, WatchFundFilter.OVERSEAS)
                        else -> emptyList()
                    }
            }
            .toMutableSet()
        // The separate held-only flag adds HELD to the set.
        if (prefs.getBoolean("market_watch_held_only", false)) {
            storedFilters += WatchFundFilter.HELD
        }
        return storedFilters
    }

    /**
     * Unknown or missing names give the default type.
     */
    private fun savedWatchItemType(key: String, defaultType: WatchItemType = WatchItemType.FUND): WatchItemType {
        val stored = prefs.getString(key, null)
        return WatchItemType.values().firstOrNull { it.name == stored } ?: defaultType
    }

    /**
     * Runs at most once per UPDATE_AUTO_CHECK_INTERVAL_MS. The timestamp is saved before the
     * check, so a failed check also waits a full interval. The check starts three seconds later.
     */
    private fun scheduleStartupUpdateCheck() {
        if (!updateAutoCheckEnabled.value || "https://updates.example/update.json".isBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        if (now - prefs.getLong("update_last_auto_check", 0L) < UPDATE_AUTO_CHECK_INTERVAL_MS) {
            return
        }
        prefs.edit().putLong("update_last_auto_check", now).apply()
        viewModelScope.launch {
            delay(3000)
            checkAppUpdate(false)
        }
    }

    /**
     * Turning the feature on needs a configured endpoint. An unchanged value is ignored; otherwise
     * the flag is saved and a message shown.
     */
    private fun setAiScreenshotImportEnabled(enabled: Boolean) {
        if (enabled && !isAiScreenshotImportConfigured()) {
            showMessage("请先配置 AI 截图导入服务地址")
            return
        }
        if (aiScreenshotImportEnabled.value == enabled) {
            return
        }
        aiScreenshotImportEnabled.value = enabled
        prefs.edit().putBoolean("ai_screenshot_import_enabled", enabled).apply()
        showMessage(if (enabled) "AI 截图导入已开启" else "AI 截图导入已关闭")
    }

    fun showMessage(message: String) {
        userMessage.value = message
    }

    private fun sortWatchFunds(items: List<WatchFundQuote>): List<WatchFundQuote> {
        // "daily" uses the daily change, whether it comes from the NAV or the estimate. Unknown
        // keys, including "default", keep the input order.
        return when (watchSortKey.value) {
            "threeYear" -> sortWithBlankPercentLast(items) { percentValue(it.returns.threeYear) }
            "threeMonth" -> sortWithBlankPercentLast(items) { percentValue(it.returns.threeMonth) }
            "week" -> sortWithBlankPercentLast(items) { percentValue(it.returns.week) }
            "year" -> sortWithBlankPercentLast(items) { percentValue(it.returns.year) }
            "daily" -> sortWithBlankPercentLast(items) { quote ->
                percentValue(quote.dailyChange)
            }
            "month" -> sortWithBlankPercentLast(items) { percentValue(it.returns.month) }
            "sixMonth" -> sortWithBlankPercentLast(items) { percentValue(it.returns.sixMonth) }
            "sinceStart" -> sortWithBlankPercentLast(items) { percentValue(it.returns.sinceStart) }
            else -> items
        }
    }

    private fun sortWatchStocks(items: List<WatchStockQuote>): List<WatchStockQuote> {
        return when (watchSortKey.value) {
            "threeYear" -> sortWithBlankPercentLast(items) { percentValue(it.returns.threeYear) }
            "threeMonth" -> sortWithBlankPercentLast(items) { percentValue(it.returns.threeMonth) }
            "week" -> sortWithBlankPercentLast(items) { percentValue(it.returns.week) }
            "year" -> sortWithBlankPercentLast(items) { percentValue(it.returns.year) }
            "daily" -> sortWithBlankPercentLast(items) { percentValue(it.dailyChange) }
            "month" -> sortWithBlankPercentLast(items) { percentValue(it.returns.month) }
            "sixMonth" -> sortWithBlankPercentLast(items) { percentValue(it.returns.sixMonth) }
            "sinceStart" -> sortWithBlankPercentLast(items) { percentValue(it.returns.sinceStart) }
            else -> items
        }
    }

    /**
     * Sorts the items that have a value in ascending order, reversing for descending, and appends
     * the items without a value in their input order either way. With A=3, B=null and C=−1,
     * descending gives A, C, B.
     */
    private fun <T> sortWithBlankPercentLast(items: List<T>, valueSelector: (T) -> Double?): List<T> {
        val sorted = items.filter { valueSelector(it) != null }.sortedBy(valueSelector)
        return (if (watchSortAscending.value) sorted else sorted.reversed()) + items.filter { valueSelector(it) == null }
    }

    // Regroups a flat list of pasted cells into rows of code, name, amount, profit and an optional rate.
    private fun List<String>.splitFlatPastedHoldingRows(headerSize: Int): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var index = 0
        while (index < size) {
            while (index < size && this[index].isBlank()) index += 1
            val code = getOrNull(index)?.trim().orEmpty()
            if (code.isBlank()) break
            val name = getOrNull(index + 1)?.trim().orEmpty()
            val amount = getOrNull(index + 2)?.trim().orEmpty()
            val profit = getOrNull(index + 3)?.trim().orEmpty()
            val rate = getOrNull(index + 4)?.trim().orEmpty()
            // A group starts where the amount or profit cell is a strict number; otherwise the
            // scan moves on one cell. "000001, Fund, 1000, 50, 5.0" makes one row with a rate and
            // consumes five cells. A rate outside (0, 100] is left for the next row, and only four
            // cells are consumed.
            val looksLikeRowStart = amount.toStrictSignedImportDoubleOrNull() != null || profit.toStrictSignedImportDoubleOrNull() != null
            if (!looksLikeRowStart) {
                index += 1
                continue
            }
            val hasRate = rate.toStrictSignedImportDoubleOrNull()?.let { it > 0.0 && it <= 100.0 } == true
            // Rows are padded to at least five cells and to the header width.
            val row = MutableList(headerSize.coerceAtLeast(5)) { "" }
            row[0] = code
            row[1] = name
            row[2] = amount
            row[3] = profit
            if (hasRate) row[4] = rate
            rows += row
            index += if (hasRate) 5 else 4
        }
        return rows
    }

    /**
     * Cells are split on pipes (full-width pipes included), tabs or commas. A line with none of
     * these gives an empty list, so it never counts as a table row. Outer pipes are trimmed, so
     * markdown rows do not produce empty edge cells.
     */
    private fun String.splitImportCells(): List<String> {
        val normalized = trim().replace('｜', '|').trimPipeEdges()
        val cells = when {
            normalized.contains("|") -> normalized.splitKeepingEmpty("|")
            normalized.contains("\t") -> normalized.split("\t")
            normalized.contains(",") || normalized.contains("，") ->
                parseCsv(normalized.replace('，', ',')).firstOrNull() ?: emptyList()
            else -> return emptyList()
        }
        return cells.map { it.trim() }
    }

    /**
     * "a||b" gives [a, "", b], and a trailing delimiter gives a trailing empty part.
     */
    private fun String.splitKeepingEmpty(delimiter: String): List<String> {
        if (delimiter.isEmpty()) {
            return listOf(this)
        }
        val parts = mutableListOf<String>()
        var start = 0
        while (true) {
            val found = indexOf(delimiter, start)
            if (found < 0) {
                parts += substring(start)
                return parts
            }
            parts += substring(start, found)
            start = found + delimiter.length
        }
    }

    /**
     * Splits a line into a name and numeric columns after blanking codes and pipes. The first
     * table-number token that follows some name text, with no fund-name word later in the line,
     * starts the columns. "XX混合 1,234.56 +3.2%" gives ("XX混合", "1,234.56 +3.2%"). Otherwise the
     * whole text is the name.
     */
    private fun String.splitOcrNameAndColumns(): Pair<String, String> {
        val withoutCode = fundCodeRegex.replace(this, " ")
        val text = Regex("[|｜]+").replace(withoutCode, " ").trim()
        if (text.isBlank()) {
            return "" to ""
        }
        val tokens = Regex("\\s+").split(text, 0).filter { it.isNotBlank() }
        if (tokens.size <= 1) {
            return text to ""
        }
        val nameTokens = mutableListOf<String>()
        tokens.forEachIndexed { index, token ->
            val rest = tokens.drop(index + 1).joinToString("")
            val name = nameTokens.joinToString(" ")
            if (index > 0 && token.isOcrTableNumberToken() && name.hasFundNameTextSignal() && !rest.hasFundNameKeyword()) {
                return name.trim() to tokens.drop(index).joinToString(" ").trim()
            }
            nameTokens += token
        }
        return text to ""
    }

    /**
     * Blanks interface and model estimates on every fund, keeping the NAV date and the confirmed
     * change, which becomes empty if it was null.
     */
    private fun stripFundEstimationFields() {
        for (index in funds.indices) {
            val entry = funds[index]
            funds[index] = entry.copy(
                estimate = "",
                estimateChange = "",
                estimateTime = "",
                confirmedChange = entry.confirmedChange ?: "",
                navDate = entry.navDate,
                estimatedValueByAlgo = "",
                estimatedChangeByAlgo = "",
                estimatedTimeByAlgo = "",
            )
        }
    }

    /**
     * Removes one trailing share-class letter or currency word, ignoring case, so "XX混合A" becomes
     * "XX混合".
     */
    private fun String.stripFundShareClassSuffix(): String {
        return Regex("(?i)(A|B|C|D|E|I|Y|人民币|美元|港币)$").replace(this, "")
    }

    /**
     * Adds each listed fund not yet watched, after the current highest order, then saves and
     * builds placeholders once.
     */
    private fun syncHoldingFundsToWatchlist() {
        var added = false
        for (entry in funds) {
            if (entry.code.isBlank()) continue
            if (watchlistItems.any { it.type == WatchItemType.FUND && it.code == entry.code }) continue
            watchlistItems.add(
                WatchlistItem(
                    type = WatchItemType.FUND,
                    code = entry.code,
                    name = entry.name.ifBlank { entry.code },
                    order = (watchlistItems.maxOfOrNull { it.order } ?: -1) + 1,
                ),
            )
            added = true
        }
        if (added) {
            saveWatchlist()
            ensureWatchQuotePlaceholders()
        }
    }

    /**
     * Zero gives empty text. Other values use six decimals, then trailing zeros and the dot are
     * trimmed: 1234.5 gives "1234.5" and 2.0 gives "2". The cost variant uses four decimals, so
     * 2.34567 gives "2.3457".
     */
    private fun Double.toBackupNumber(): String = if (this == 0.0) "" else String.format(Locale.US, "%.6f", this).trimEnd('0').trimEnd('.')
    private fun Double.toBackupCostPriceNumber(): String = if (this == 0.0) "" else String.format(Locale.US, "%.4f", this).trimEnd('0').trimEnd('.')
    /**
     * Strips commas and yen signs; unparsable text gives 0.0.
     */
    private fun String.toBackupDouble(): Double {
        return trim().replace(",", "").replace("¥", "").replace("￥", "").toDoubleOrNull() ?: 0.0
    }

    /**
     * Needs a six-digit code or a name. Amount and cost are clamped at zero, profit keeps its
     * sign, and the rate stays null when it is not numeric.
     */
    private fun ScreenshotImportCandidate.toCsvHoldingImportOrNull(): CsvHoldingImport? {
        val normalizedCode = code.trim()
        val normalizedName = name.cleanOcrLine()
        val amount = amountInput.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        val profit = toSignedImportDoubleOrNull(profitInput)
        val cost = costInput.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        if (!Regex("\\d{6}").matches(normalizedCode) && normalizedName.isBlank()) {
            return null
        }
        return CsvHoldingImport(normalizedCode, amount, cost, profit, rateInput.toDoubleOrNull(), normalizedName)
    }

    private fun toCsvRow(cells: List<String>): String {
        return cells.joinToString("") { value ->
            if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                "\"" + value.replace("\"", "\"\"") + "\""
            } else {
                value
            }
        }
    }

    /**
     * Keeps a proper code token when present. Otherwise it keeps only the digits, at most six, so
     * partial input stays editable: "00a12 3456" gives "001234".
     */
    private fun toEditableFundCode(text: String): String {
        val exactCode = text.extractFundCodeToken().takeIf { it.isNotBlank() }
        if (exactCode != null) return exactCode
        return buildString {
            text.forEach { char ->
                if (char.isDigit()) append(char)
            }
        }.take(6)
    }

    private fun toFundCodeCandidate(text: String): String? {
        val raw = text.trim()
            .trimStart('\uFEFF')
            .trim('"', '\'')
            .replace(" ", "")
        // Blank input has no candidate.
        if (raw.isBlank()) return null
        if (raw.matches(Regex(""))) return raw.padStart(6, '0')
        val excelText = Regex("").matchEntire(raw)
        if (excelText != null) return excelText.groupValues[1].padStart(6, '0')
        // Numbers with a dot or comma are read as amounts, never as codes.
        if (raw.contains('.') || raw.contains(',')) return null
        // Only a single distinct code in the text counts as a candidate.
        return fundCodeRegex.findAll(raw).map { it.value }.toSet().singleOrNull()
    }

    /**
     * Null when the text holds no number.
     */
    private fun toSignedImportDoubleOrNull(text: String): Double? {
        val clean = text.filterSignedImportNumberText()
        if (clean.isBlank()) return null
        return clean.toDoubleOrNull()
    }

    private fun toImportContentLines(text: String): List<String> {
        return Regex("").split(text)
            .map { line ->
                val stripped = line.trim().removePrefix("").removePrefix("")
                stripped
                    .replace(Regex(""), "")
                    .replace(Regex(""), "")
                    .trim()
            }
            .filter { it.isNotBlank() && !it.isImportNoiseLine() }
    }

    /**
     * Reads a single line as code, amount and cost using the heuristic cell search. A missing code
     * or a non-positive amount gives null.
     */
    private fun toLooseCsvHoldingImport(text: String): CsvHoldingImport? {
        val rows = parseCsv(text)
        val cells = (rows.firstOrNull() ?: listOf(text)).expandLooseCsvCells()
        val code = cells.extractFundCode(-1) ?: return null
        val amount = cells.extractHoldingAmount(-1, code) ?: return null
        if (amount <= 0.0) return null
        val costPrice = cells.extractHoldingCostPrice(-1, code, amount) ?: 0.0
        return CsvHoldingImport(
            code = code,
            amount = amount,
            costPrice = costPrice
        )
    }

    private fun toFundNameSuffixToken(text: String): String? {
        val raw = text.splitOcrNameAndColumns().first
            .replace(Regex(""), "")
            .trim()
        if (raw.isBlank()) return null
        val bracketToken = Regex("").matchEntire(raw)
        if (bracketToken != null) {
            val value = bracketToken.groupValues[1]
            return "" + value.uppercase(Locale.US)
        }
        if (raw.equals("", ignoreCase = true)) return ""
        if (raw.equals("", ignoreCase = true)) return ""
        if (raw.matches(Regex(""))) return raw.uppercase(Locale.US).replace("", "")
        return null
    }

    private fun toPotentialFundName(text: String): String? {
        val cleaned = fundCodeRegex.replace(text.splitOcrNameAndColumns().first, " ")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()
        // After cleaning, a name must be 3 to 32 characters long.
        if (cleaned.length !in 3..32 || cleaned.matches(Regex(""))) return null
        // A name needs at least one letter or CJK ideograph.
        if (cleaned.none { it.isLetter() || it in '\u4e00' until '\ua000' }) return null
        if (listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "").any { cleaned.contains(it) }) return null
        // The name must also contain a fund-name keyword.
        return cleaned.takeIf { cleaned.hasFundNameKeyword() }
    }

    private fun toFundImportSearchQueries(text: String): List<String> {
        val cleaned = text.cleanOcrLine()
            .replace("", "")
            .replace("", "")
            .normalizeChineseDurationNumbers()
        val withoutLeadingMetric = cleaned
            .replace(Regex(""), "")
            .trim()
        val withoutFundCode = withoutLeadingMetric.replace(Regex(""), "")
        val strippedQuery = withoutFundCode.stripFundShareClassSuffix()
        val strippedWithoutCode = withoutLeadingMetric.stripFundShareClassSuffix()
        val withoutMetricPrefix = withoutLeadingMetric
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .stripFundShareClassSuffix()
        // Cut the query right after each alias it contains.
        val aliasSplitCandidates = listOf("", "", "", "", "", "", "")
            .mapNotNull { alias ->
                val index = strippedQuery.indexOf(alias)
                if (index < 0) null else strippedQuery.take(index + alias.length)
            }
        // The query variants run from least to most stripped. They are trimmed, cut to 30
        // characters and de-duplicated, and resolveImportedFundName tries them in this order.
        return listOf(
            withoutLeadingMetric,
            strippedWithoutCode,
            withoutFundCode,
            strippedQuery,
            withoutMetricPrefix
        )
            .plus(aliasSplitCandidates)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { it.take(30) }
            .distinct()
    }

    private suspend fun toScreenshotImportCandidates(items: List<AiScreenshotImportItem>): List<ScreenshotImportCandidate> {
        // Turns AI items into candidates, resolving each code or name through search, and merges
        // duplicates by code or name.
        return mergeScreenshotCandidates(items.mapIndexedNotNull { index, item ->
            val rawCode = item.code.extractFundCodeToken()
            val rawName = item.name.cleanOcrLine()
            if (rawCode.isBlank() && rawName.isBlank()) return@mapIndexedNotNull null
            val resolved = when {
                rawCode.matches(Regex("")) -> repository.searchFunds(rawCode).firstOrNull()
                rawName.isBlank() -> null
                else -> resolveImportedFundName(rawName)
            }
            val code = rawCode.ifBlank { resolved?.code.orEmpty() }
            val name = rawName.ifBlank { resolved?.shortName.orEmpty() }
            // Items with a confidence from 0 to 0.72 inclusive are flagged for review.
            val needsManualReview = item.confidence in 0.0..0.72
            ScreenshotImportCandidate(
                "" + index,
                code,
                name,
                item.amount.coerceAtLeast(0.0).toBackupNumber().ifBlank { "" },
                item.profit.toBackupNumber(),
                "",
                if (item.rate != 0.0) item.rate.toBackupNumber() else "",
                item.source.ifBlank { "" },
                code.matches(Regex("")) || name.isNotBlank(),
                item.amount <= 0.0 || needsManualReview || item.warning.isNotBlank(),
                !code.matches(Regex("")) && name.isBlank()
            )
        })
    }

    private fun toSimpleChineseNumber(text: String): Int? {
        val digits = mapOf(
            '零' to 0,
            '一' to 1,
            '二' to 2,
            '两' to 2,
            '三' to 3,
            '四' to 4,
            '五' to 5,
            '六' to 6,
            '七' to 7,
            '八' to 8,
            '九' to 9
        )
        // Blank text gives null. Text without the tens character must be a single known digit.
        if (text.isBlank()) return null
        if (!text.contains('十')) {
            return if (text.length == 1) digits[text[0]] else null
        }
        val parts = text.split(*charArrayOf(), limit = 2)
        val tens = parts.getOrNull(0)?.let { digits[it.first()] } ?: 1
        val ones = parts.getOrNull(1)?.let { digits[it.first()] } ?: 0
        return if (tens * 10 + ones in 1..99) tens * 10 + ones else null
    }

    /**
     * Accepts only a whole signed number, after removing commas and currency and normalising
     * signs: "－12.5" gives -12.5, and "12.5%" gives null.
     */
    private fun String.toStrictSignedImportDoubleOrNull(): Double? {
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

    /**
     * Trims leading and trailing pipe characters only.
     */
    private fun String.trimPipeEdges(): String {
        var start = 0
        var end = length
        while (start < end && this[start] == '|') start++
        while (end > start && this[end - 1] == '|') end--
        return substring(start, end)
    }

    /**
     * Yesterday's value follows the last NAV and the current value follows the valuation NAV: 400
     * shares at valuation 2.5 and last 2.4 give 1000 and 960. With no valuation NAV and no current
     * value, both values are set to the holding's total cost, so it shows no profit.
     */
    private fun updateHoldingValuation(holding: FundHolding, entry: FundEntry) {
        val valuationNav = entry.valuationNav.toDoubleOrNull() ?: 0.0
        val lastNav = entry.lastNav.toDoubleOrNull() ?: 0.0

        if (lastNav > 0.0 && holding.shares > 0.0) {
            holding.yesterdayValue = lastNav * holding.shares
        }

        when {
            valuationNav > 0.0 && holding.shares > 0.0 -> {
                holding.currentValue = valuationNav * holding.shares
            }
            holding.currentValue <= 0.0 && holding.cost > 0.0 && holding.shares > 0.0 -> {
                val totalCost = holding.totalCost
                holding.currentValue = totalCost
                holding.yesterdayValue = totalCost
            }
        }
    }

    /**
     * Stores the reason on the candidate, and also flags the code uncertain when the reason
     * mentions the code.
     */
    private fun updateScreenshotCandidateFailure(id: String, reason: String) {
        val index = screenshotImportCandidates.indexOfFirst { it.id == id }
        if (index >= 0) {
            screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(
                codeUncertain = screenshotImportCandidates[index].codeUncertain || reason.contains("代码"),
                failureReason = reason
            )
        }
    }
    /**
     * HELD never matches here; visibleWatchFundQuotes applies it separately against holdings.
     * OVERSEAS also accepts funds classified as GLOBAL.
     */
    private fun watchFundFilterMatches(filter: WatchFundFilter, profile: FundClassification): Boolean {
        return when (filter) {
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

    /**
     * Stock identity key: "code|secid", or the bare code when secid is blank. The quote lists,
     * deletion and moves all compare with it.
     */
    internal fun watchItemKey(code: String, secid: String): String {
        return secid.takeIf { it.isNotBlank() }?.let { "$code|$it" } ?: code
    }

    private fun List<String>.windowAround(index: Int, before: Int, after: Int): List<String> {
        return subList((index - before).coerceAtLeast(0), (index + after + 1).coerceAtMost(size))
    }

    /**
     * Adds a fund by code with an empty holding. The name falls back to the fetched one, and
     * without an estimate a name is required. The new fund is appended to the order and the
     * watchlist, and totals are saved.
     */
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
                loading.value = false
            }
        }
    }

    /**
     * An existing config, matched after migrating its secid, is re-enabled and renamed; otherwise
     * a new enabled config is added. The name defaults to the default config's name, then to the
     * secid.
     */
    fun addIndexConfig(secidRaw: String, nameRaw: String) {
        val secid = FundDatabase.normalizeIndexSecidInput(secidRaw)
        if (secid.isBlank()) {
            showMessage("请输入指数代码")
            return
        }

        val defaultConfig = FundDatabase.defaultIndexConfigs.firstOrNull { it.secid == secid }
        val name = nameRaw.trim().ifBlank { defaultConfig?.name ?: secid }
        val mutableConfigs = indexConfigs.toMutableList()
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

    /**
     * Adds the pending fund with an empty holding. The dialog closes first, and a failed estimate
     * fetch still adds the plain entry.
     */
    fun addPendingFundWithoutHolding() {
        val code = pendingFundCode.value
        val name = pendingFundName.value
        val fundType = pendingFundType.value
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
                val entry = FundEntry(code = code, name = name, fundType = fundType)
                val est = repository.fetchEstimate(code, estimationEnabled)
                val updatedEntry = est?.let { buildUpdatedEntry(entry, it) } ?: entry
                funds.add(updatedEntry)
                appendFundToCustomOrder(code)
                ensureFundInWatchlist(updatedEntry)
                holdings.add(FundHolding(code))
                calculateTotalProfit()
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

    /**
     * A result counts as already watched when type and code match and either the secids match or
     * the result has no secid.
     */
    fun addWatchlistItem(result: WatchSearchResult) {
        val exists = watchlistItems.any {
            it.type == result.type && it.code == result.code && (it.secid == result.secid || result.secid.isNullOrBlank())
        }
        if (exists) {
            showMessage("已在自选中")
            return
        }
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

    /**
     * Prompt for the AI service. It asks for compact JSON with short keys for name, code, amount,
     * profit, rate and cost, and an empty items list when nothing is found.
     */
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

    /**
     * Zero when the limit is zero or negative; otherwise the limit minus today's usage, never
     * below zero.
     */
    fun aiScreenshotImportRemaining(): Int {
        val limit = aiScreenshotImportDailyLimit()
        if (limit <= 0) return 0
        resetAiScreenshotUsageIfNeeded()
        val usage = prefs.getInt("ai_screenshot_import_usage_count", 0)
        return (limit - usage).coerceAtLeast(0)
    }

    fun apiStatusSnapshot(): Map<ApiCapability, ApiStatus> = ApiRuntimeConfig.statusSnapshot()

    fun availableIndexCandidates(): List<IndexConfig> {
        // Only disabled indexes are offered, ordered by market and then by name.
        return indexConfigs
            .filterNot { it.enabled }
            .sortedWith(IndexCandidateThenByComparator(IndexCandidateMarketComparator()))
    }

    /**
     * Manual checks always launch; automatic ones also need the auto-check switch.
     */
    fun checkAppUpdate(manual: Boolean) {
        if (manual && "https://updates.example/update.json".isBlank()) {
            showMessage("更新地址未配置")
            return
        }
        if (!manual) {
            val enabled = updateAutoCheckEnabled.value
            if (!enabled || "https://updates.example/update.json".isBlank()) return
        }
        viewModelScope.launch { runAppUpdateCheck(manual) }
    }

    fun clearLocalCache() {
        repository.clearCache()
        suggestions.clear()
        showMessage("缓存已清除")
    }

    /**
     * With an id, clears that candidate's search; without one, cancels and clears all searches.
     */
    fun clearNameSearch(candidateId: String? = null) {
        if (candidateId != null) {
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

    /**
     * Acceptance is saved, so the risk dialog appears only until the user confirms once.
     */
    fun confirmAiScreenshotImportRisk() {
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

    /**
     * Closing drops all candidates and cancels their name searches.
     */
    fun dismissScreenshotImportDialog() {
        showScreenshotImportDialog.value = false
        screenshotImportCandidates.clear()
        clearNameSearch()
    }

    /**
     * Imports the selected candidates that convert to an import row. Each pair keeps the candidate
     * with its row, so results, which line up with the rows, map back to ids. Successes are
     * removed and failures get their reason. The dialog closes when no candidate remains.
     */
    fun confirmScreenshotImport() {
        val selectedPairs = screenshotImportCandidates
            .filter { it.selected }
            .mapNotNull { candidate ->
                candidate.toCsvHoldingImportOrNull()?.let { candidate to it }
            }
        if (selectedPairs.isEmpty()) {
            showMessage("请至少选择一条包含基金名称或代码的记录")
            return
        }

        viewModelScope.launch {
            loading.value = true
            try {
                val importResults = applyHoldingImportsDetailed(selectedPairs.map { it.second })
                val importedIds = importResults.mapIndexedNotNull { index, result ->
                    if (result.success) selectedPairs.getOrNull(index)?.first?.id else null
                }.toSet()
                for ((index, result) in importResults.withIndex()) {
                    if (result.success) continue
                    val candidateId = selectedPairs.getOrNull(index)?.first?.id ?: continue
                    updateScreenshotCandidateFailure(
                        id = candidateId,
                        reason = result.reason.ifBlank { "导入失败" }
                    )
                }
                screenshotImportCandidates.removeAll { it.id in importedIds }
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

    /**
     * Reads every pending input before closing the dialog and launching, so later edits cannot
     * change what is saved. A duplicate code just closes the dialog.
     */
    fun confirmAddFund() {
        val code = pendingFundCode.value.trim()
        if (code.isEmpty()) return
        if (funds.any { it.code == code }) {
            showAddDialog.value = false
            return
        }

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
                    inputMode = holdingMode,
                    amountInput = pendingAmountInput,
                    sharesInput = pendingSharesInput,
                    costInput = pendingCostInput,
                    entry = newEntry
                )
                // The holding is appended, revalued, and then replaced by a copy at the same
                // position.
                funds.add(newEntry)
                appendFundToCustomOrder(code)
                ensureFundInWatchlist(newEntry)
                holdings.add(holding)
                updateHoldingValuation(holding, newEntry)
                replaceHolding(holding.copy())
                calculateTotalProfit()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading.value = false
            }
        }
    }

    private fun containsFundCode(codes: Set<String>, fund: FundEntry): Boolean = fund.code in codes

    private fun isFundInSet(codes: Set<String>, holding: FundHolding): Boolean = holding.fundCode in codes

    /**
     * Exact identity: type, code and secid must all match.
     */
    private fun WatchlistItem.isSameWatchlistItem(item: WatchlistItem): Boolean =
        type == item.type && code == item.code && secid == item.secid

    private fun WatchlistItem.isWatchlistItemInSet(type: WatchItemType, keys: Set<String>): Boolean =
        this.type == type && watchItemKey(code, secid) in keys

    private fun WatchFundQuote.matchesFundQuote(item: WatchlistItem): Boolean =
        item.type == WatchItemType.FUND && code == item.code

    /**
     * Stock quotes match on watchItemKey, so a blank secid and a non-blank one give different
     * keys.
     */
    private fun WatchStockQuote.matchesStockQuote(item: WatchlistItem): Boolean =
        item.type == WatchItemType.STOCK && watchItemKey(code, secid) == watchItemKey(item.code, item.secid)

    private fun WatchFundQuote.isFundWatched(keys: Set<String>): Boolean = code in keys

    fun deleteFund(codeRaw: String) {
        val normalizedCode = codeRaw.trim()
        if (normalizedCode.isEmpty()) return
        deleteFunds(setOf(normalizedCode))
    }

    /**
     * Removes funds, holdings and order entries for the trimmed codes. Totals and the message
     * follow only if a fund was removed.
     */
    fun deleteFunds(codeValues: Set<String>) {
        val normalizedCodes = codeValues.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (normalizedCodes.isEmpty()) return
        val removed = funds.removeAll { containsFundCode(normalizedCodes, it) }
        holdings.removeAll { isFundInSet(normalizedCodes, it) }
        removeFundsFromCustomOrder(normalizedCodes)
        if (!removed) return
        calculateTotalProfit()
        showMessage(if (normalizedCodes.size > 1) "已删除 ${normalizedCodes.size} 只基金" else "已删除基金")
    }

    /**
     * Matches exactly on type, code and secid. Order values are not renumbered, so gaps remain;
     * lists sort by order, so positions stay the same.
     */
    fun deleteWatchlistItem(item: WatchlistItem) {
        val removed = watchlistItems.removeAll { it.isSameWatchlistItem(item) }
        if (!removed) return
        saveWatchlist()
        watchFundQuotes.removeAll { it.matchesFundQuote(item) }
        watchStockQuotes.removeAll { it.matchesStockQuote(item) }
        showMessage("已移出自选")
    }

    /**
     * Keys are watchItemKey values; order is renumbered after removal.
     */
    fun deleteWatchlistItems(type: WatchItemType, keys: Set<String>) {
        if (keys.isEmpty()) return
        val removed = watchlistItems.removeAll { it.isWatchlistItemInSet(type, keys) }
        if (!removed) return
        normalizeWatchlistOrder()
        if (type == WatchItemType.FUND) {
            watchFundQuotes.removeAll { it.isFundWatched(keys) }
        } else {
            watchStockQuotes.removeAll { isWatchedStock(keys, it) }
        }
        showMessage("已移出 ${keys.size} 项自选")
    }

    /**
     * Removes every item matching the result under matchesWatchSearchResult's looser secid rule,
     * together with their quotes.
     */
    fun deleteWatchlistSearchResult(result: WatchSearchResult) {
        val matchingItems = watchlistItems.filter { it.matchesWatchSearchResult(result) }
        if (matchingItems.isEmpty()) return
        watchlistItems.removeAll { it.matchesWatchSearchResult(result) }
        normalizeWatchlistOrder()
        matchingItems.forEach { item ->
            if (item.type == WatchItemType.FUND) {
                watchFundQuotes.removeAll { it.matchesFundQuote(item) }
            } else {
                watchStockQuotes.removeAll { it.matchesStockQuote(item) }
            }
        }
        showMessage("已移出自选")
    }

    /**
     * Disables the index rather than removing it, so availableIndexCandidates offers it again.
     */
    fun deleteIndexConfig(secidRaw: String) {
        val normalizedSecid = FundDatabase.normalizeIndexSecidInput(secidRaw)
        val updatedConfigs = indexConfigs.map {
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

    fun currentAppVersion(): String = appVersionName().ifBlank { "--" }

    private val downloadClient = OkHttpClient()

    /**
     * Backtest preview on cached history with an amount of 1000. Under 40 points, the result is
     * flagged as needing real-data confirmation.
     */
    suspend fun previewBacktest(code: String): BacktestResult? {
        val normalized = code.filter { it.isDigit() }
        if (normalized.length != 6) return null
        val cached = repository.getCachedDailyHistory(normalized)
        val needsConfirm = cached.size < 40
        return calculateSimpleBacktest(normalized, cached, initialAmount = 1000.0, needsConfirm = needsConfirm)
    }

    /**
     * The amount is clamped to 100..1000000 before the backtest.
     */
    suspend fun runBacktest(code: String, initialAmount: Double): BacktestResult? {
        val normalized = code.filter { it.isDigit() }
        if (normalized.length != 6) return null
        val safeAmount = initialAmount.coerceIn(100.0, 1000000.0)
        val history = repository.getCachedDailyHistory(normalized)
        return calculateSimpleBacktest(normalized, history, safeAmount, needsConfirm = history.size < 40)
    }

    /**
     * Buy-and-hold on cumulative NAV: shares bought at the first point are valued at every point.
     * A start of 2.0 and an amount of 1000 give 500 shares; an end of 2.4 gives 1200, a 20%
     * return. Returns null with fewer than two usable points.
     */
    private fun calculateSimpleBacktest(
        code: String,
        marketDailyPoints: List<FundRepository.FundNavPoint>,
        initialAmount: Double,
        needsConfirm: Boolean
    ): BacktestResult? {
        val chartPoints = marketDailyPoints.mapNotNull { point ->
            val value = point.cumulative
            if (point.date.isNotBlank() && value.isFinite() && value > 0) point.date to value else null
        }.sortedBy { it.first }
        // Points are sorted by date text, which is chronological for ISO dates.
        if (chartPoints.size < 2) return null

        // 按真实累计净值或收盘价计算。累计净值除权时会自然下降，适合作为最大回撤口径。
        val start = chartPoints.first().second
        val shares = initialAmount / start
        val points = chartPoints.map { (date, price) -> BacktestPoint(date, shares * price) }
        val finalValue = points.last().value
        val returnPercent = (finalValue - initialAmount) / initialAmount * 100.0
        // The running peak starts at the initial amount: values 1000, 1200 and 900 give a 25%
        // maximum drawdown.
        val maxDrawdown = points.fold(Pair(initialAmount, 0.0)) { acc, point ->
            val peak = maxOf(acc.first, point.value)
            val drawdown = if (peak > 0) (peak - point.value) / peak * 100.0 else 0.0
            Pair(peak, maxOf(acc.second, drawdown))
        }.second
        val profitAmount = finalValue - initialAmount
        // Days between the first and last parsable dates, at least 1. Without two parsable dates,
        // the number of steps between points is used instead.
        val dateSpanDays = points.takeIf { it.size >= 2 }?.let {
            val parsed = it.mapNotNull { point -> parseSimpleDate(point.date)?.toEpochDay() }
            if (parsed.size >= 2) (parsed.last() - parsed.first()).coerceAtLeast(1)
            else (points.size - 1).coerceAtLeast(1).toLong()
        } ?: 1
        val months = dateSpanDays / 30.44
        // Simple division by months of 30.44 days: 20% over 365 days is about 12 months, or about
        // 1.67% a month.
        val monthlyReturn = if (months > 0.0) returnPercent / months else returnPercent
        return BacktestResult(
            code = code,
            name = "$code 基金",
            initialAmount = initialAmount,
            finalValue = finalValue,
            returnPercent = returnPercent,
            profitAmount = profitAmount,
            maxDrawdown = maxDrawdown,
            monthlyReturn = monthlyReturn,
            tradeCost = 0.0,
            points = points,
            needsRealDataConfirm = needsConfirm,
            message = "V1按真实累计净值计算；暂不包含申购费、赎回费和分红税。"
        )
    }

    /**
     * Parses the first ten characters as an ISO date; null when that fails.
     */
    private fun parseSimpleDate(value: String): java.time.LocalDate? = runCatching {
        java.time.LocalDate.parse(value.take(10))
    }.getOrNull()

    /**
     * Latest price per fund code: the fund's valuation NAV (live estimate or last official NAV).
     */
    private val latestPrices = derivedStateOf {
        funds.mapNotNull { fund -> fund.valuationNav.toDoubleOrNull()?.let { fund.code to it } }.toMap()
    }

    /**
     * Picks the top two funds by size in each of four groups: today's gains, today's losses,
     * holding gains and holding losses. Holdings with no positive cost basis are skipped. Holding
     * profit is shares times price minus cost, a missing price counting as 0.0. Percent is each
     * value's size relative to the group's largest, so the top entry shows 1.
     */
    fun getHomeSummaryMetrics(): HomeSummaryMetrics {
        val priceMap = latestPrices.value
        // Each row is (name, today's profit, holding profit); holdings without a cost basis are
        // left out.
        val rows = holdings.mapNotNull { h ->
            val costBasis = h.shares * h.cost
            if (costBasis <= 0) return@mapNotNull null
            val estimate = (priceMap[h.fundCode] ?: 0.0) - h.cost
            val today = h.todayProfit
            val name = funds.firstOrNull { it.code == h.fundCode }?.name ?: h.fundCode
            Triple(name, today, h.shares * estimate)
        }
        fun build(list: List<Pair<String, Double>>, maxAbs: Double): List<HomeFundMetric> =
            list.sortedByDescending { kotlin.math.abs(it.second) }.take(2).map {
                HomeFundMetric(it.first, it.second, if (maxAbs > 0) (kotlin.math.abs(it.second) / maxAbs).toFloat() else 0f)
            }
        val todayGains = rows.filter { it.second > 0 }.map { it.first to it.second }
        val todayLosses = rows.filter { it.second < 0 }.map { it.first to it.second }
        val holdingGains = rows.filter { it.third > 0 }.map { it.first to it.third }
        val holdingLosses = rows.filter { it.third < 0 }.map { it.first to it.third }
        val todayGainMax = todayGains.maxOfOrNull { kotlin.math.abs(it.second) } ?: 0.0
        val todayLossMax = todayLosses.maxOfOrNull { kotlin.math.abs(it.second) } ?: 0.0
        val pnlGainMax = holdingGains.maxOfOrNull { kotlin.math.abs(it.second) } ?: 0.0
        val pnlLossMax = holdingLosses.maxOfOrNull { kotlin.math.abs(it.second) } ?: 0.0
        return HomeSummaryMetrics(
            todayGains = build(todayGains, todayGainMax),
            todayLosses = build(todayLosses, todayLossMax),
            holdingGains = build(holdingGains, pnlGainMax),
            holdingLosses = build(holdingLosses, pnlLossMax)
        )
    }

    /**
     * Opens the APK link in an external app. A missing link, or a failure to start the activity,
     * gives a message.
     */
    fun openUpdateDownloadPage() {
        val update = availableUpdate.value ?: return
        val url = update.apkUrl
        if (url.isBlank()) {
            showMessage("暂无下载链接")
            return
        }
        val context = getApplication<Application>()
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }.onFailure { error ->
            error.printStackTrace()
            showMessage("无法打开下载链接")
        }
    }

    /**
     * Falls back to the download page when in-app install is off. On Android 8 and later, without
     * install permission it opens the system setting for this app and stops, so the user must try
     * again after granting it.
     */
    fun downloadAndInstallUpdate() {
        val update = availableUpdate.value ?: return
        if (!updateInAppInstallEnabled.value) {
            openUpdateDownloadPage()
            return
        }
        val app = getApplication<Application>()
        // Android 8.0+ requires the user to allow this app to install packages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()) {
            showMessage("请先允许本应用安装未知应用")
            val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
            intent.data = Uri.parse("package:" + app.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(intent)
            return
        }
        viewModelScope.launch {
            try {
                updateDownloading.value = true
                val apk = withContext(Dispatchers.IO) { downloadApkFile(app, update) }
                if (apk != null) {
                    installApk(apk)
                } else {
                    showMessage(
                        if (update.sha256.isNotBlank()) "安装包校验失败或下载失败"
                        else "下载失败，请稍后重试"
                    )
                }
            } catch (error: Exception) {
                showMessage("下载失败，请稍后重试")
            } finally {
                updateDownloading.value = false
            }
        }
    }

    /**
     * Reuses a cached file for this version when it is non-empty and either its hash matches or no
     * hash is given. Otherwise it downloads into the cache; a missing body, a failed request or a
     * hash mismatch gives null. The return inside use exits the function directly.
     */
    private suspend fun downloadUpdateApk(context: Application, update: AppUpdateInfo): File? {
        if (update.apkUrl.isBlank()) return null
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, "FundDay_${update.versionName}.apk")
        if (target.exists() && target.length() > 0) {
            if (update.sha256.isBlank() || verifySha256(target, update.sha256)) return target
        }
        val request = Request.Builder().url(update.apkUrl).build()
        return runCatching {
            downloadClient.newCall(request).execute().use { response ->
                val body = response.body ?: return null
                target.outputStream().use { output -> body.byteStream().copyTo(output) }
            }
            if (update.sha256.isNotBlank() && !verifySha256(target, update.sha256)) return null
            target
        }.getOrNull()
    }

    /**
     * Streams the file through SHA-256 and compares the hex digest ignoring case. The expected
     * value may carry a "sha256:" prefix.
     */
    private fun verifySha256(file: File, expected: String): Boolean {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        return actual.equals(expected.trim(), ignoreCase = true) ||
            actual.equals(expected.removePrefix("sha256:").trim(), ignoreCase = true)
    }

    fun getFund(code: String): FundEntry? {
        return funds.firstOrNull { it.code == code }
    }

    fun getHolding(code: String): FundHolding? {
        return holdings.firstOrNull { it.fundCode == code }
    }

    /**
     * Writes a BOM, a header, and one row per holding that has a code and a positive value. The
     * headers are ones parseStructuredFundAmountImports recognises, so a backup imports back.
     */
    fun exportBackupCsv(): String {
        val rows = buildList {
            add(listOf("基金代码", "持仓金额", "持仓成本价"))
            holdings
                .filter { it.fundCode.isNotBlank() && it.currentValue > 0.0 }
                .forEach { holding ->
                    add(listOf(
                        holding.fundCode,
                        holding.currentValue.toBackupNumber(),
                        holding.cost.toBackupCostPriceNumber()
                    ))
                }
        }
        return "\uFEFF" + rows.joinToString("\n") { row ->
            row.joinToString(",") { value -> csvField(value) }
        }
    }

    /**
     * Parsing runs right away on the calling thread; only the import runs in a coroutine. Empty or
     * unreadable input shows a message and imports nothing.
     */
    fun importBackupCsv(rawCsv: String) {
        val imports = try {
            parseFundAmountImports(rawCsv)
        } catch (error: Exception) {
            error.printStackTrace()
            showMessage("导入失败，请确认文件为CSV格式")
            return
        }
        if (imports.isEmpty()) {
            showMessage("未识别到基金代码和持有金额")
            return
        }

        viewModelScope.launch {
            try {
                loading.value = true
                val (imported, emptyCount) = applyHoldingImports(imports)
                showMessage(
                    if (emptyCount > 0) "已导入 $imported 条持仓，$emptyCount 条未找到或失败"
                    else "已导入 $imported 条持仓"
                )
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * OCR import needs its experimental switch. The candidates found replace any earlier ones, and
     * the dialog opens only when some were found.
     */
    fun importHoldingScreenshot(uri: Uri) {
        if (!screenshotImportEnabled.value) {
            showMessage("请先在设置的实验功能中开启 OCR 截图导入")
            return
        }
        viewModelScope.launch {
            try {
                screenshotImportLoading.value = true
                showMessage("识别中，请稍候...")
                val recognizedText = recognizeScreenshotText(uri)
                val candidates = parseScreenshotImportCandidates(recognizedText)
                screenshotImportCandidates.clear()
                screenshotImportCandidates.addAll(candidates)
                if (candidates.isEmpty()) {
                    showMessage("未识别到持仓，请换一张更清晰的截图")
                } else {
                    showScreenshotImportDialog.value = true
                }
            } catch (error: Exception) {
                error.printStackTrace()
                showMessage("截图识别失败，请换一张更清晰的截图")
            } finally {
                screenshotImportLoading.value = false
            }
        }
    }

    /**
     * Checks the endpoint and today's quota, runs on-device OCR, compresses the image and sends
     * both to the AI service. The quota is charged in finally, and only once the service has
     * answered, even if later steps fail; a failed upload costs nothing.
     */
    fun importHoldingScreenshotWithAi(uri: Uri) {
        if (!isAiScreenshotImportConfigured()) {
            showMessage("AI 截图导入服务暂不可用")
            return
        }
        if (aiScreenshotImportRemaining() <= 0) {
            showMessage("今日 AI 截图导入次数已用完")
            return
        }
        viewModelScope.launch {
            var quotaConsumed = false
            try {
                screenshotImportLoading.value = true
                aiImportProgress.value = "⏳ 正在读取截图..."
                val recognizedText = recognizeScreenshotText(uri)
                val compressedBase64 = readCompressedScreenshotBase64(uri)
                val startTime = System.currentTimeMillis()
                // Shows the elapsed upload time while waiting for the AI service
                val timerJob = launch {
                    while (true) {
                        delay(1000)
                        if (!screenshotImportLoading.value) break
                        val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
                        aiImportProgress.value = "📡 正在上传图片到 AI 服务... ${elapsedSeconds}s"
                    }
                }
                aiImportProgress.value = "📡 正在上传图片到 AI 服务..."
                val aiItems = repository.importScreenshotWithAi(
                    endpoint = aiServiceEndpointStr.value,
                    installId = installId(),
                    compressedBase64 = compressedBase64,
                    recognizedText = recognizedText
                )
                timerJob.cancel()
                aiImportProgress.value = "🔍 正在解析识别结果..."
                quotaConsumed = true
                val candidates = toScreenshotImportCandidates(aiItems)
                screenshotImportCandidates.clear()
                screenshotImportCandidates.addAll(candidates)
                if (candidates.isEmpty()) {
                    aiImportProgress.value = null
                    showMessage("未识别到持仓，请换一张更清晰的截图")
                } else {
                    aiImportProgress.value = null
                    showScreenshotImportDialog.value = true
                    val count = candidates.size
                    // Subtracts one because this run's charge happens later, in finally.
                    val remain = (aiScreenshotImportRemaining() - 1).coerceAtLeast(0)
                    showMessage("识别完成，$count 只基金，剩余 $remain 次")
                }
            } catch (error: AiImportException) {
                Log.e("FundViewModel", "AI import failed: ${error.errorType} - ${error.message}", error)
                aiImportProgress.value = null
                showMessage(error.message ?: "AI 识别失败")
            } catch (error: Exception) {
                Log.e("FundViewModel", "importHoldingScreenshotWithAi failed", error)
                aiImportProgress.value = null
                showMessage("AI 识别异常：${error.message ?: "未知错误"}")
            } finally {
                if (quotaConsumed) {
                    consumeAiScreenshotImportQuota()
                }
                screenshotImportLoading.value = false
            }
        }
    }

    /**
     * Parses pasted AI JSON through the repository and shows the candidates for confirmation.
     */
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

    /**
     * Imports one candidate. Success removes it; failure records the reason on it.
     */
    fun importSingleScreenshotCandidate(id: String) {
        val candidate = screenshotImportCandidates.find { it.id == id } ?: return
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
                    screenshotImportCandidates.removeAll { it.id == id }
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

    /**
     * Fetches the performance series and portfolio detail in parallel on IO. An exception from
     * either is logged, and whatever was not yet stored is skipped.
     */
    fun loadFundDetailExtras(codeRaw: String) {
        val code = codeRaw.trim()
        if (code.isEmpty()) return
        viewModelScope.launch {
            try {
                fundDetailLoading.value = true
                val perf = async(Dispatchers.IO) { loadFundPerformanceSeries(code) }
                val portfolio = async(Dispatchers.IO) { loadFundPortfolioDetail(code) }
                fundPerformanceSeries[code] = perf.await()
                fundPortfolioDetails[code] = portfolio.await()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fundDetailLoading.value = false
            }
        }
    }

    /**
     * Fetches only for known markets, and only when rankings or index data for that market are
     * missing.
     */
    fun loadMarketData(market: String) {
        if (market == "自选") return
        if (!FundDatabase.marketIndices.containsKey(market)) return
        if (rankingsMap.containsKey(market) && marketIndexDataMap.containsKey(market)) return
        viewModelScope.launch {
            fetchMarketData(market)
        }
    }

    /**
     * Moves an enabled index by offset among the enabled ones, with disabled ones following.
     * Out-of-range moves are ignored.
     */
    fun moveIndexConfig(secidRaw: String, offset: Int) {
        val secid = FundDatabase.normalizeIndexSecidInput(secidRaw)
        val enabled = indexConfigs.filter { it.enabled }.toMutableList()
        val disabled = indexConfigs.filter { !it.enabled }
        val index = enabled.indexOfFirst { FundDatabase.migrateIndexSecid(it.secid) == secid }
        val targetIndex = index + offset
        if (index < 0 || targetIndex !in enabled.indices) return

        val item = enabled.removeAt(index)
        enabled.add(targetIndex, item)
        indexConfigs.clear()
        indexConfigs.addAll(enabled + disabled)
        saveIndexConfigs()
        refreshMarketIndices()
    }

    fun moveVisibleWatchItem(type: WatchItemType, key: String, visibleKeys: List<String>, offset: Int) {
        if (offset == 0 || visibleKeys.isEmpty()) return
        val visibleIndex = visibleKeys.indexOf(key)
        val targetVisibleIndex = visibleIndex + offset
        if (visibleIndex < 0 || targetVisibleIndex !in visibleKeys.indices) return

        // Visible keys [A, B, C] with C moved by −1 become [A, C, B].
        val reordered = visibleKeys.toMutableList()
        reordered.add(targetVisibleIndex, reordered.removeAt(visibleIndex))
        // Positions are taken from the list ordered by order, so the rewritten order values keep
        // every non-visible item in its current place.
        val all = watchlistItems.sortedWith(MoveWatchItemOrderComparator()).toMutableList()
        val visibleItems = all.filter { it.type == type && visibleKeys.contains(watchItemKey(it.code, it.secid)) }
        // Each slot held by a visible item receives the item that now belongs at that visible position;
        // the slots are found before any is overwritten.
        val slots = visibleItems.map { item -> all.indexOfFirst { it.type == item.type && it.code == item.code && it.secid == item.secid } }
        visibleItems.forEachIndexed { index, item ->
            val allIndex = slots[index]
            val targetKey = reordered.getOrNull(index) ?: return@forEachIndexed
            visibleItems
                .firstOrNull { watchItemKey(it.code, it.secid) == targetKey }
                ?.let { visibleItem ->
                    if (allIndex >= 0) all[allIndex] = visibleItem
                }
        }

        watchlistItems.clear()
        // Renumbers order to 0..n-1, which also removes any gaps or duplicates left from earlier
        // saves.
        watchlistItems.addAll(all.mapIndexed { index, item -> item.copy(order = index) })
        saveWatchlist()
        clearWatchSort()
        ensureWatchQuotePlaceholders()
        refreshWatchlist()
    }

    /**
     * viewModelScope is cancelled on clear as well; these cancels run first and empty the job map.
     */
    override fun onCleared() {
        autoRefreshJob?.cancel()
        searchJob?.cancel()
        nameSearchJobs.values.forEach { it.cancel() }
        nameSearchJobs.clear()
        super.onCleared()
    }

    /**
     * Debounced by 300 ms, while a blank query clears the results at once. Up to five results are
     * kept, and errors give an empty list.
     */
    fun onNameSearchQueryChanged(candidateId: String, query: String) {
        nameSearchJobs[candidateId]?.cancel()
        if (query.isBlank()) {
            nameSearchResultsMap[candidateId] = emptyList()
            return
        }
        nameSearchJobs[candidateId] = viewModelScope.launch {
            delay(300)
            nameSearchLoadingMap[candidateId] = true
            try {
                val cjk = extractCjkQuery(query)
                if (cjk.isBlank()) {
                    nameSearchResultsMap[candidateId] = emptyList()
                } else {
                    val results = repository.searchFunds(cjk)
                    nameSearchResultsMap[candidateId] = results.take(5)
                }
            } catch (_: Exception) {
                nameSearchResultsMap[candidateId] = emptyList()
            } finally {
                nameSearchLoadingMap[candidateId] = false
            }
        }
    }

    /**
     * Fills the candidate from the chosen result, marks its code certain and ends that candidate's
     * search.
     */
    fun onNameSearchResultSelected(candidateId: String, result: FundSearchResult) {
        val idx = screenshotImportCandidates.indexOfFirst { it.id == candidateId }
        if (idx >= 0) {
            screenshotImportCandidates[idx] = screenshotImportCandidates[idx].copy(
                code = result.code,
                name = result.shortName,
                codeUncertain = false
            )
        }
        nameSearchJobs[candidateId]?.cancel()
        nameSearchJobs.remove(candidateId)
        nameSearchResultsMap.remove(candidateId)
        nameSearchLoadingMap.remove(candidateId)
    }

    // 根据搜索关键词准备添加基金
    // 优先匹配搜索结果，其次按完整6位代码查询估值
    fun prepareAddFund(queryRaw: String) {
        // Resolution order: an exact suggestion match opens the dialog, and so does a six-digit
        // code whose fetched name is not blank. Otherwise a message says that none or several
        // funds matched.
        val query = queryRaw.trim()
        if (query.isEmpty()) return

        if (!repository.isValidFundSearchKeyword(query)) {
            showMessage("请输入6位基金代码、基金名称或拼音缩写")
            return
        }

        if (funds.any { it.code == query }) {
            showMessage("该基金已在首页列表中")
            return
        }

        viewModelScope.launch {
            try {
                loading.value = true

                val searchResults = repository.searchFunds(query)
                val matchedSuggestion = searchResults.firstOrNull { suggestion ->
                    suggestion.code == query ||
                            suggestion.shortName.equals(query, ignoreCase = true) ||
                            suggestion.fullName.equals(query, ignoreCase = true)
                }

                if (matchedSuggestion != null) {
                    selectSuggestion(matchedSuggestion)
                    return@launch
                }

                if (query.matches(Regex("\\d{6}"))) {
                    val quote = repository.fetchEstimate(query, fundEstimationEnabled.value)
                    val fundName = quote?.name
                    if (!fundName.isNullOrBlank()) {
                        openAddDialog(query, fundName, fundType = "")
                        inputCode.value = ""
                        suggestions.clear()
                        return@launch
                    }
                    showMessage("未找到对应基金，请检查基金代码或名称")
                    return@launch
                }

                if (searchResults.isEmpty()) {
                    showMessage("未找到对应基金，请检查基金代码或名称")
                } else {
                    showMessage("找到多个匹配基金，请先从搜索建议中选择")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("搜索基金失败，请稍后重试")
            } finally {
                loading.value = false
            }
        }
    }

    // 页面首次绘制后再触发网络刷新
    fun refreshAfterFirstFrame() {
        if (startupRefreshStarted) return
        startupRefreshStarted = true
        viewModelScope.launch {
            // 稍作延迟后再刷新行情和基金数据
            delay(350)
            try {
                refreshMarketIndicesNow()
                refreshFundsInBatch(funds.toList())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Refreshes indices first, then every listed fund, with the loading flag set.
     */
    fun refreshAll() {
        viewModelScope.launch {
            try {
                loading.value = true
                refreshMarketIndicesNow()
                refreshFundsInBatch(funds.toList())
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * Refreshes one fund with the loading flag set; a failure shows a message.
     */
    fun refreshFundByCode(codeRaw: String) {
        val code = codeRaw.trim()
        if (code.isEmpty()) return
        viewModelScope.launch {
            try {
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

    /**
     * The watchlist tab refreshes watch quotes; other markets go to the top-level
     * refreshMarketData.
     */
    fun refreshMarketData(showRefreshEffect: Boolean) {
        val market = selectedMarket.value
        if (market == "自选") {
            refreshWatchlist(showRefreshEffect)
            return
        }
        viewModelScope.launch { refreshMarketData(viewModel = this@FundViewModel, showRefreshEffect = showRefreshEffect, market = market) }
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

    /**
     * Ignored while a fetch runs. An empty result keeps the existing items and warns only when
     * there are none.
     */
    fun refreshNews(force: Boolean = false) {
        if (newsLoading.value) return
        viewModelScope.launch {
            newsLoading.value = true
            try {
                val items = repository.fetchNews()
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

    /**
     * Waits briefly before the refresh when the refresh effect is requested.
     */
    fun refreshWatchlist(showRefreshEffect: Boolean = false) {
        viewModelScope.launch {
            if (showRefreshEffect) delay(160)
            refreshWatchlistQuotes(showRefreshEffect)
        }
    }

    /**
     * Turning the feature on needs an endpoint and, the first time, acceptance in the risk dialog.
     * Turning it off is immediate.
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
     * Turning estimation on goes through the risk dialog until it has been accepted once.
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
     * Also stamps the current order schema version, so loadIndexConfigs does not migrate the saved
     * configs again.
     */
    fun saveIndexConfigs() { prefs.edit().putString("index_configs", gson.toJson(indexConfigs.toList())).putInt("index_order_schema_version", INDEX_ORDER_SCHEMA_VERSION).apply() }
    /**
     * Accepts only the watchlist tab or a known market, and saves it.
     */
    fun selectMarket(market: String) { if ((market == "自选" || FundDatabase.marketIndices.containsKey(market)) && selectedMarket.value != market) { selectedMarket.value = market; prefs.edit().putString("market_selected", market).apply() } }
    fun selectSuggestion(suggestion: FundSearchResult) { openAddDialog(suggestion.code, suggestion.shortName, suggestion.fundType); inputCode.value = ""; suggestions.clear() }

    fun setAllScreenshotCandidatesSelected(selected: Boolean) {
        for (index in screenshotImportCandidates.indices) {
            screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(selected = selected)
        }
    }

    /**
     * Turning estimation off strips estimates, revalues and saves before refreshing. Both paths
     * then refresh everything.
     */
    fun setFundEstimationEnabled(enabled: Boolean) {
        if (fundEstimationEnabled.value == enabled) return
        fundEstimationEnabled.value = enabled
        prefs.edit().putBoolean("fund_estimation_enabled", enabled).apply()
        if (enabled) {
            showMessage("盘中估算实验功能已开启")
            refreshAll()
        } else {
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
     * Restarts the loop only when the normalised value changes.
     */
    fun setRefreshIntervalSeconds(seconds: Int) {
        val normalized = RefreshIntervalRange.normalize(seconds)
        if (refreshIntervalSeconds.value == normalized) return
        refreshIntervalSeconds.value = normalized
        prefs.edit().putString("refresh_interval", normalized.toString()).apply()
        restartAutoRefreshLoop()
        showMessage("刷新频率已设置为${RefreshIntervalRange.label(normalized)}")
    }
    fun setScreenshotCandidateSelected(id: String, selected: Boolean) {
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
     * Turning auto-check on schedules a check, still subject to the interval since the last one.
     */
    fun setUpdateAutoCheckEnabled(enabled: Boolean) { if (updateAutoCheckEnabled.value != enabled) { updateAutoCheckEnabled.value = enabled; prefs.edit().putBoolean("update_auto_check_enabled", enabled).apply(); showMessage(if (enabled) "自动检测更新已开启" else "自动检测更新已关闭"); if (enabled) scheduleStartupUpdateCheck() } }

    fun setUpdateInAppInstallEnabled(enabled: Boolean) {
        if (updateInAppInstallEnabled.value == enabled) return
        updateInAppInstallEnabled.value = enabled
        prefs.edit().putBoolean("update_in_app_install_enabled", enabled).apply()
        showMessage(if (enabled) "应用内下载安装已开启" else "将通过下载页更新")
    }
    fun setUpdatePromptEnabled(enabled: Boolean) { if (updatePromptEnabled.value != enabled) { updatePromptEnabled.value = enabled; prefs.edit().putBoolean("update_prompt_enabled", enabled).apply(); showMessage(if (enabled) "更新提示已开启" else "更新提示已关闭") } }

    /**
     * The search type follows the active type, and an active search reruns.
     */
    fun setWatchActiveType(type: WatchItemType) {
        if (watchActiveType.value != type) {
            watchActiveType.value = type
            watchSearchType.value = type
            prefs.edit().putString("market_watch_active_type", type.name).putString("market_watch_search_type", type.name).apply()
            if (watchSearchInput.value.isNotBlank()) updateWatchSearch(watchSearchInput.value)
        }
    }
    fun setWatchSearchType(type: WatchItemType) {
        if (watchSearchType.value != type) { watchSearchType.value = type; prefs.edit().putString("market_watch_search_type", type.name).apply(); if (watchSearchInput.value.isNotBlank()) updateWatchSearch(watchSearchInput.value) else watchSearchResults.clear() }
    }
    fun setWatchFundHeldOnly(enabled: Boolean) {
        if (watchFundHeldOnly.value == enabled) return
        watchFundHeldOnly.value = enabled
        prefs.edit().putBoolean("market_watch_held_only", enabled).apply()
        // The quote filter reads held-only as HELD in the fund filters.
        setWatchFundTypeFilters(if (enabled) watchFundTypeFilters.value + WatchFundFilter.HELD else watchFundTypeFilters.value - WatchFundFilter.HELD)
    }
    /**
     * An empty set is saved as "ALL".
     */
    fun setWatchFundTypeFilters(filters: Set<WatchFundFilter>) {
        val normalized = filters.toSet()
        if (watchFundTypeFilters.value == normalized) return
        watchFundTypeFilters.value = normalized
        watchFundHeldOnly.value = WatchFundFilter.HELD in normalized
        val save = if (normalized.isEmpty()) "ALL" else normalized.joinToString(",") { it.name }
        prefs.edit().putString("market_watch_fund_filter", save).putBoolean("market_watch_held_only", false).apply()
    }
    fun showUserMessage(message: String) = showMessage(message)
    fun toggleHomeAmountsHidden() { homeAmountsHidden.value = !homeAmountsHidden.value; prefs.edit().putBoolean("home_amounts_hidden", homeAmountsHidden.value).apply() }

    fun toggleHomeSummaryAmountsHidden() { val v = !homeSummaryAmountsHidden.value; homeSummaryAmountsHidden.value = v; prefs.edit().putBoolean("home_summary_amounts_hidden", v).apply() }
    fun toggleIndexConfig(secid: String) {
        val nSecid = FundDatabase.migrateIndexSecid(secid)
        val config = indexConfigs.firstOrNull { it.secid == nSecid }
        if (config != null) { val idx = indexConfigs.indexOf(config); indexConfigs[idx] = config.copy(enabled = !config.enabled); saveIndexConfigs(); refreshMarketIndices() }
    }
    // The cached rankings are kept per market only, so a new type or order drops them all; loadMarketData then fetches
    // each market again for the current choice.
    fun toggleMarketRankingType() { val v = if (rankingType.value == "stock") "sector" else "stock"; rankingType.value = v; rankingsMap.clear(); prefs.edit().putString("market_ranking_type", v).apply() }
    fun toggleMarketSortOrder() { val v = if (sortOrder.value == "desc") "asc" else "desc"; sortOrder.value = v; rankingsMap.clear(); prefs.edit().putString("market_sort_order", v).apply() }
    fun toggleNewsCategory(category: String) { val s = newsCategoryFilters.value.toMutableSet(); if (category in s) s.remove(category) else s.add(category); newsCategoryFilters.value = s; saveNewsCategoryFilters(s) }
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
     * Lists shorter than two are ignored. The listed enabled indices come first in the given
     * order, unlisted enabled ones keep their relative order after them, and disabled ones go
     * last.
     */
    fun updateEnabledIndexOrder(secidOrderRaw: List<String>) {
        val secidOrder = secidOrderRaw
            .map { FundDatabase.normalizeIndexSecidInput(it) }
            .filter { it.isNotBlank() }
            .distinct()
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

    /**
     * Applies the typed values to the holding, or to a new empty one, then revalues and saves it.
     * It then refetches the fund so the figures use the latest NAV.
     */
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
                val entry = funds.find { it.code == code } ?: return@launch showMessage("基金不存在")
                val holding = holdings.find { it.fundCode == code } ?: FundHolding(code)
                applyHoldingInput(holding, entry, amountInput, sharesInput, costInput, primaryInput)
                updateHoldingValuation(holding, entry)
                replaceHolding(holding.copy()); replaceFundEntry(entry.copy())
                calculateTotalProfit()
                showMessage("持仓信息已更新")
                refreshFundNow(code)
            } catch (e: Exception) { e.printStackTrace(); showMessage("更新持仓失败，请检查输入后重试") } finally { loading.value = false }
        }
    }

    fun updateIndexConfigOrder(newConfigs: List<IndexConfig>) { indexConfigs.clear(); indexConfigs.addAll(FundDatabase.normalizeIndexConfigs(newConfigs)); saveIndexConfigs(); refreshMarketIndices() }
    /**
     * User edits are normalised and clear both the amount flag and the failure reason. The code
     * stays uncertain only when it is not six characters long and no name is set.
     */
    fun updateScreenshotCandidate(
        id: String,
        code: String,
        name: String,
        amountInput: String,
        profitInput: String,
        costInput: String
    ) {
        val index = screenshotImportCandidates.indexOfFirst { it.id == id }
        if (index < 0) return
        val normalizedCode = toEditableFundCode(code)
        val recognizedName = toPotentialFundName(name.cleanOcrLine()) ?: name.cleanOcrLine()
        screenshotImportCandidates[index] = screenshotImportCandidates[index].copy(
            code = normalizedCode,
            name = recognizedName,
            amountInput = amountInput.filterImportNumberText(),
            profitInput = profitInput.filterSignedImportNumberText(),
            costInput = costInput.filterImportNumberText(),
            amountUncertain = false,
            codeUncertain = normalizedCode.length != 6 && recognizedName.isBlank(),
            failureReason = ""
        )
    }

    /**
     * Debounced by 500 ms. Empty or invalid keywords clear the suggestions at once.
     */
    fun updateSuggestions(keyword: String) {
        searchJob?.cancel(); suggestions.clear()
        if (keyword.isEmpty() || !repository.isValidFundSearchKeyword(keyword)) { suggestionsLoading.value = false; return }
        searchJob = viewModelScope.launch {
            try { delay(500); suggestionsLoading.value = true; val r = repository.searchFunds(keyword); suggestions.clear(); suggestions.addAll(r) }
            catch (e: Exception) { e.printStackTrace() } finally { suggestionsLoading.value = false }
        }
    }

    /**
     * Rewrites the custom order after the visible list was reordered. Slots held by visible codes
     * receive those codes in their new order, and hidden codes keep their places. Order [A, B, C,
     * D] with visible [C, A] becomes [C, B, A, D]. Fewer than two valid visible codes change
     * nothing.
     */
    fun updateVisibleFundCustomOrder(visibleCodesRaw: List<String>) {
        val visibleCodes = visibleCodesRaw.map { it.trim() }.filter { it.isNotBlank() }.distinct()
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

        // Any codes still left are inserted at their index in funds.
        visibleReordered.forEach { code ->
            val targetIndex = validCodes.indexOf(code).takeIf { it >= 0 } ?: merged.size
            merged.add(targetIndex.coerceIn(0, merged.size), code)
        }

        // Finally drops unknown codes and duplicates, and appends funds still missing.
        val finalOrder = merged.filter { it in validSet }.distinct() + validCodes.filter { it !in merged }
        customFundOrder.clear()
        customFundOrder.addAll(finalOrder)
        saveFundCustomOrder()
    }

    /**
     * Filters by classification, where an empty filter shows all. Sorts in one of three ways: by
     * custom order, by daily metric, or by holding metric with the code as tiebreak.
     */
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

        // Codes missing from the custom order follow it in funds order, and the code breaks ties.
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
            // Funds without the chosen daily figure are left out of the sort and appended, sorted
            // by code, whatever the direction.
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
            val sortedWithMetrics = withMetrics
                .sortedWith(
                    compareBy<Pair<FundEntry, Double>> { it.second }
                        .thenBy { it.first.code }
                )
                .map { it.first }
                .let { sorted -> if (sortAscending) sorted else sorted.reversed() }
            val withoutMetrics = filteredList
                .filter { fund -> withMetrics.none { it.first.code == fund.code } }
                .sortedBy { it.code }
            sortedWithMetrics + withoutMetrics
        } else {
            // The holding metric of the chosen option decides first (a fund without a holding
            // scores 0.0); UPDATE_TIME ties there and is decided by the update time.
            var comparator = VisibleFundsThenByUpdateTimeComparator(VisibleFundsHoldingMetricComparator(sort, this), sort)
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

    fun visibleNews(): List<NewsItem> {
        var filteredList = newsItems.toList()
        val categories = newsCategoryFilters.value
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

    /**
     * HELD keeps only funds with a holding. The other filters match if any one applies, and none
     * means all. A listed fund is classified from its entry; other funds are classified from the
     * quote name.
     */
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
    fun addCustomFund(code: String) {
        val trimmed = code.trim()
        if (!trimmed.matches(fundCodeRegex)) return
        viewModelScope.launch {
            if (trimmed !in funds.map { it.code }) {
                // addFund fetches the fund's data, then adds it with an empty holding.
                addFund(trimmed, "")
            }
        }
    }

    fun removeCustomFund(code: String) {
        viewModelScope.launch {
            deleteFund(code)
        }
    }

    fun moveCustomFund(code: String, direction: Int) {
        val visible = visibleFunds()
        val from = visible.indexOfFirst { it.code == code }
        if (from < 0) return
        val toVisible = (from + direction).coerceIn(0, visible.lastIndex)
        if (toVisible == from) return
        // The fund takes the neighbour's visible slot; funds hidden by the filters keep their
        // places in the custom order.
        val reordered = visible.map { it.code }.toMutableList().apply { add(toVisible, removeAt(from)) }
        viewModelScope.launch {
            updateVisibleFundCustomOrder(reordered)
        }
    }

    /**
     * Maps each classification to its type and saves the result.
     */
    fun selectFundFilters(filters: Set<FundClassification>) {
        setSelectedFundFilters(filters.map { it.type }.toSet())
    }

    /**
     * Clears the categories in state only; the saved filters are rewritten on the next toggle.
     */
    fun clearNewsCategories() {
        newsCategoryFilters.value = emptySet()
    }

    fun toggleNewsImportantOnly() {
        newsOnlyImportant.value = !newsOnlyImportant.value
    }

    /**
     * Selecting the current option flips the direction, except for CUSTOM, which has none. A new
     * option starts ascending for CUSTOM and descending otherwise. This only changes state and
     * writes no preference.
     */
    fun selectFundSort(option: FundSortOption) {
        if (selectedFundSort.value == option) {
            if (option == FundSortOption.CUSTOM) return
            selectedFundSortAscending.value = !selectedFundSortAscending.value
        } else {
            selectedFundSort.value = option
            selectedFundSortAscending.value = option == FundSortOption.CUSTOM
        }
    }

    /**
     * Each call cancels the previous search and clears the results, and a blank keyword stops
     * there. The type is captured now, so a later type change does not affect this search.
     */
    fun updateWatchSearch(keyword: String) {
        watchSearchInput.value = keyword
        watchSearchJob?.cancel()
        watchSearchResults.clear()
        val trimmed = keyword.trim()
        val currentType = watchSearchType.value
        if (trimmed.isBlank()) {
            watchSearchLoading.value = false
            return
        }

        // Debounced search; year returns are filled in after the results are shown
        watchSearchJob = viewModelScope.launch {
            try {
                delay(450)
                watchSearchLoading.value = true
                val results = repository.searchWatchlist(trimmed, currentType)
                watchSearchResults.clear()
                watchSearchResults.addAll(results)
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
        refreshWatchlist()
    }

    /**
     * Sets shares and cost through the shares path of updateHoldingDetails.
     */
    fun updateHolding(code: String, shares: Double, cost: Double) {
        viewModelScope.launch {
            updateHoldingDetails(code, "", shares.toBackupNumber(), cost.toBackupCostPriceNumber(), "shares")
        }
    }

    /**
     * Replaces the holding with an empty one and saves the totals; the fund stays listed.
     */
    fun clearHoldingsForCode(code: String) {
        viewModelScope.launch {
            replaceHolding(FundHolding(code))
            calculateTotalProfit()
        }
    }

    /**
     * Exports only holdings whose fund is visible under the current filters, with shares and cost
     * to four decimals.
     */
    fun exportPortfolioToCsv(): String {
        val headers = "代码,名称,份额,成本价"
        val rows = holdings.mapNotNull { holding ->
            val fund = visibleFunds().find { it.code == holding.fundCode }
            fund?.let { "${it.code},${it.name},${"%.4f".format(holding.shares)},${"%.4f".format(holding.cost)}" }
        }
        return "$headers\n" + rows.joinToString("\n")
    }

    /**
     * New codes are first added in parallel through zero-amount imports. Once all finish, each
     * row's shares and cost are applied through updateHoldingDetails, which runs its own coroutine
     * per row.
     */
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

            // 并行添加（每只新基金取回数据后以空持仓加入）
            coroutineScope {
                missingCodes.forEach { code ->
                    launch {
                        applySingleHoldingImport(CsvHoldingImport(code, 0.0))
                        existingCodes.add(code)
                    }
                }
            }

            items.forEach { item ->
                updateHoldingDetails(
                    codeRaw = item.code,
                    amountInput = "",
                    sharesInput = item.amount.toBackupNumber(),
                    costInput = item.costPrice.toBackupCostPriceNumber(),
                    primaryInput = "shares"
                )
            }
        }
    }

    /**
     * The header row maps normalised names to columns, and valueAt uses the first alias present.
     * Codes keep only their digits and are zero-padded, so "1" becomes "000001". Rows without a
     * code or a numeric share count are skipped. Shares are carried in the amount field.
     */
    private fun parseCsvHoldings(csvContent: String): List<CsvHoldingImport> {
        val lines = csvContent
            .removePrefix("\uFEFF")
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()

        val headerMap = lines.first()
            .splitCsvLine()
            .mapIndexed { index, header -> normalizePortfolioHeader(header) to index }
            .toMap()

        fun valueAt(row: List<String>, vararg names: String): String? {
            val index = names
                .firstNotNullOfOrNull { name -> headerMap[normalizePortfolioHeader(name)] }
                ?: return null
            return row.getOrNull(index)?.trim()?.takeIf { it.isNotBlank() }
        }

        return lines.drop(1).mapNotNull { line ->
            val row = line.splitCsvLine().map { it.trim() }
            val code = valueAt(row, "基金代码", "代码", "code", "fundCode")
                ?.filter { it.isDigit() }
                ?.padStart(6, '0')
                ?.takeIf { it.matches(fundCodeRegex) }
                ?: return@mapNotNull null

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

    /**
     * Splits one line on commas outside quotes; a doubled quote inside quotes is a literal quote.
     */
    private fun String.splitCsvLine(): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var index = 0
        while (index < length) {
            val char = this[index]
            when {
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
        values += current.toString()
        return values
    }

    /**
     * Lowercases and removes spaces and both bracket forms, so "Fund Code" and "fundcode" match.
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

    /**
     * One holding to import. amount is the holding amount in most paths, but parseCsvHoldings puts
     * the share count there. A costPrice of 0.0 means unknown.
     */
    data class CsvHoldingImport(
        val code: String,
        val amount: Double,
        val costPrice: Double = 0.0,
        val holdingProfit: Double? = null,
        val holdingRate: Double? = null,
        val name: String = ""
    )

    /**
     * Outcome of one import; reason is set on failure.
     */
    data class HoldingImportResult(
        val item: CsvHoldingImport,
        val success: Boolean,
        val reason: String = ""
    )

    /**
     * Parsed pasted row; null fields were not found.
     */
    data class PastedHoldingDraft(
        val code: String = "",
        val name: String = "",
        val amount: Double? = null,
        val profit: Double? = null,
        val costPrice: Double? = null
    )

    /**
     * The portfolio saved as one JSON object under the snapshot key.
     */
    data class PortfolioSnapshot(
        val version: Int = 1,
        val funds: List<FundEntry> = emptyList(),
        val holdings: List<FundHolding> = emptyList(),
        val savedAt: Long = System.currentTimeMillis()
    )

    /**
     * Draft built from OCR lines; amountUncertain marks amounts that were inferred or are missing.
     */
    data class ScreenshotHoldingDraft(
        val code: String = "",
        val name: String = "",
        val amount: Double? = null,
        val profit: Double? = null,
        val costPrice: Double? = null,
        val amountUncertain: Boolean = false
    )

    /**
     * Cached period returns for one watched item, with the time they were saved.
     */
    data class WatchPeriodReturnCache(
        val returns: PeriodReturnSet = PeriodReturnSet(),
        val date: String = "",
        val savedAt: Long = System.currentTimeMillis()
    )

    /**
     * Preference keys and thresholds; normalizeHoldingCostPrice uses the multiplier and the
     * threshold.
     */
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
        const val AI_HOLDING_IMPORT_PROMPT = "提取截图中的基金持仓，用紧凑JSON返回（仅JSON，不要任何额外文字）：\n\n{\"items\":[{\"n\":\"基金名称\",\"c\":\"6位代码\",\"a\":持有金额,\"p\":持有收益,\"r\":收益率,\"t\":成本价}]}\n\n规则：\n- c（基金代码）取不到留空 \"\"\n- 所有数字去掉逗号和货币符号，只保留数字和小数点\n- 每只基金一条记录\n- 截图里没识别到任何基金就返回 {\"items\":[]}"
        const val MARKET_WATCHLIST_KEY = "market_watchlist_v1"
        const val MARKET_WATCH_FUND_RETURN_CACHE_KEY = "market_watch_fund_return_cache_v1"
        const val MARKET_WATCH_STOCK_RETURN_CACHE_KEY = "market_watch_stock_return_cache_v1"
        const val MARKET_WATCHLIST = "自选"
        /**
         * 24 hours in milliseconds.
         */
        const val UPDATE_AUTO_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

        // 六位数字基金代码，前后不能紧挨数字、小数点或逗号
        val fundCodeRegex = Regex("(?<![\\d.,])\\d{6}(?![\\d.,])")
        /**
         * True when the divisor is in (0, 100] and differs from the dividend.
         */
        @JvmStatic
        fun isValidPercentChange(dividend: Double, divisor: Double): Boolean =
            divisor > 0.0 && divisor != dividend && divisor <= 100.0
        private const val KEY_FUND_CUSTOM_ORDER = "home_fund_custom_order_v1"
        private const val KEY_WATCHLIST = "market_watchlist_v1"
        private const val KEY_INDEX_ORDER_SCHEMA_VERSION = "index_order_schema_version"
        private const val INDEX_ORDER_SCHEMA_VERSION = 2
    }
}

/**
 * One bar in the home summary. percent is the value's size relative to the largest in its group,
 * from 0 to 1.
 */
data class HomeFundMetric(
    val name: String,
    val value: Double,
    val percent: Float
)

/**
 * The top two funds for each of the four groups.
 */
data class HomeSummaryMetrics(
    val todayGains: List<HomeFundMetric>,
    val todayLosses: List<HomeFundMetric>,
    val holdingGains: List<HomeFundMetric>,
    val holdingLosses: List<HomeFundMetric>
)

data class BacktestAssetOption(
    val code: String,
    val name: String,
    val type: String,
    val dataSource: String
)

/**
 * Result of calculateSimpleBacktest; returns and drawdown are in percent.
 */
data class BacktestResult(
    val code: String,
    val name: String,
    val initialAmount: Double,
    val finalValue: Double,
    val returnPercent: Double,
    val profitAmount: Double,
    val maxDrawdown: Double,
    val monthlyReturn: Double,
    val tradeCost: Double,
    val points: List<BacktestPoint>,
    val needsRealDataConfirm: Boolean = false,
    val message: String = ""
)

/**
 * Position value on one date.
 */
data class BacktestPoint(
    val date: String,
    val value: Double
)

data class MarketRanking(
    val name: String,
    val code: String,
    val price: Double,
    val change: Double,
    val changePercent: Double
)

data class FundQuoteState(
    val code: String,
    val name: String,
    val price: Double,
    val estimate: Double?,
    val updateTime: String,
    val source: String
)

data class StockQuoteState(
    val code: String,
    val name: String,
    val price: Double,
    val changePercent: Double,
    val amount: Double,
    val updateTime: String,
    val source: String
)

data class WatchKlinePoint(
    val date: String,
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double,
    val isRising: Boolean
)

data class FundPerformanceResult(
    val weeklyReturn: Double?,
    val monthReturn: Double?,
    val yearReturn: Double?
)

data class FundDetailData(
    val estimate: Double? = null,
    val previousNet: Double? = null,
    val date: String = "",
    val latestNet: Double? = null,
    val nav: Double? = null,
    val cumulativeNet: Double? = null,
    val dailyGrowth: Double? = null,
    val status: String = "",
    val dwjz: String = "",
    val jzrq: String = "",
    val gsz: String = "",
    val gszzl: String = "",
    val name: String = ""
)
