package com.example.fundtracker

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.AppUpdateInfo
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

data class HomeFundMetric(
    val name: String,
    val value: Double,
    val percent: Float
)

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

data class BacktestPoint(
    val date: String,
    val value: Double
)

class FundViewModel(application: Application) : AndroidViewModel(application) {
    private val downloadClient = OkHttpClient()

    val funds = mutableStateListOf<FundEntry>()
    val holdings = mutableStateListOf<FundHolding>()
    val marketIndices = mutableStateListOf<MarketRanking>()
    val indexConfigs = mutableStateListOf<String>()
    val totalProfit = mutableStateOf(0.0)
    val totalValue = mutableStateOf(0.0)
    val totalCost = mutableStateOf(0.0)
    val inputCode = mutableStateOf("")
    val loading = mutableStateOf(false)
    val suggestions = mutableStateListOf<FundEntry>()
    val suggestionsLoading = mutableStateOf(false)
    val screenshotImportLoading = mutableStateOf(false)
    val showScreenshotImportDialog = mutableStateOf(false)
    val screenshotImportCandidates = mutableStateListOf<CsvHoldingImport>()
    val aiImportProgress = mutableStateOf("")
    val nameSearchResultsMap = mutableStateMapOf<String, List<FundEntry>>()
    val nameSearchLoadingMap = mutableStateMapOf<String, Boolean>()
    val showAddDialog = mutableStateOf(false)
    val pendingFundCode = mutableStateOf("")
    val pendingFundName = mutableStateOf("")
    val pendingFundType = mutableStateOf("")
    val holdingInputMode = mutableStateOf("")
    val holdingAmountInput = mutableStateOf("")
    val holdingSharesInput = mutableStateOf("")
    val holdingCostInput = mutableStateOf("")
    val selectedFundFilters = mutableStateOf(emptySet<String>())
    val selectedFundSort = mutableStateOf("")
    val selectedFundSortAscending = mutableStateOf(false)
    val userMessage = mutableStateOf<String?>(null)
    val showFundEstimationRiskDialog = mutableStateOf(false)
    val showAiScreenshotImportRiskDialog = mutableStateOf(false)
    val fundEstimationEnabled = mutableStateOf(false)
    val screenshotImportEnabled = mutableStateOf(false)
    val aiScreenshotImportEnabled = mutableStateOf(false)
    val homeAmountsHidden = mutableStateOf(false)
    val homeSummaryAmountsHidden = mutableStateOf(false)
    val showHomePrivacyButton = mutableStateOf(false)
    val themeMode = mutableStateOf("")
    val gainLossColorMode = mutableStateOf("")
    val refreshIntervalSeconds = mutableStateOf(0)
    val selectedMarket = mutableStateOf("")
    val rankingType = mutableStateOf("")
    val sortOrder = mutableStateOf("")
    val rankingsMap = mutableStateMapOf<String, List<MarketRanking>>()
    val marketIndexDataMap = mutableStateMapOf<String, MarketIndexData>()
    val rankingsLoading = mutableStateOf(false)
    val watchlistItems = mutableStateListOf<WatchlistItem>()
    val watchSearchInput = mutableStateOf("")
    val watchSearchResults = mutableStateListOf<WatchSearchResult>()
    val watchSearchLoading = mutableStateOf(false)
    val watchlistLoading = mutableStateOf(false)
    val watchFundQuotes = mutableStateListOf<WatchFundQuote>()
    val watchStockQuotes = mutableStateListOf<StockQuoteState>()
    val watchFundHeldOnly = mutableStateOf(false)
    val watchFundTypeFilters = mutableStateOf(emptySet<String>())
    val watchSortKey = mutableStateOf("")
    val watchSortAscending = mutableStateOf(false)
    val watchActiveType = mutableStateOf("")
    val watchSearchType = mutableStateOf("")
    val fundPerformanceSeries = mutableStateMapOf<String, FundPerformanceResult>()
    val fundPortfolioDetails = mutableStateMapOf<String, FundDetailData>()
    val fundDetailLoading = mutableStateOf(false)
    val newsItems = mutableStateListOf<String>()
    val newsLoading = mutableStateOf(false)
    val newsCategoryFilters = mutableStateOf(emptySet<String>())
    val newsOnlyImportant = mutableStateOf(false)
    val updatePromptEnabled = mutableStateOf(false)
    val updateAutoCheckEnabled = mutableStateOf(false)
    val updateInAppInstallEnabled = mutableStateOf(false)
    val updateChecking = mutableStateOf(false)
    val updateDownloading = mutableStateOf(false)
    val availableUpdate = mutableStateOf<AppUpdateInfo?>(null)
    val showUpdateDialog = mutableStateOf(false)

    data class CsvHoldingImport(
        val fundCode: String,
        val currentValue: Double,
        val cost: Double,
        val region: String = "CN"
    )

    suspend fun previewBacktest(code: String): BacktestResult? {
        val normalized = code.filter { it.isDigit() }
        if (normalized.length != 6) return null
        val cached = repository.getCachedDailyHistory(normalized)
        val needsConfirm = cached.size < 40
        return calculateSimpleBacktest(normalized, cached, initialAmount = 1000.0, needsConfirm = needsConfirm)
    }

    suspend fun runBacktest(code: String, initialAmount: Double): BacktestResult? {
        val normalized = code.filter { it.isDigit() }
        if (normalized.length != 6) return null
        val safeAmount = initialAmount.coerceIn(100.0, 1000000.0)
        val history = repository.getCachedDailyHistory(normalized)
        return calculateSimpleBacktest(normalized, history, safeAmount, needsConfirm = history.size < 40)
    }

    private fun calculateSimpleBacktest(
        code: String,
        marketDailyPoints: List<FundDailyPoint>,
        initialAmount: Double,
        needsConfirm: Boolean
    ): BacktestResult? {
        val chartPoints = marketDailyPoints.mapNotNull { point ->
            val value = point.netPerShare
            if (point.date.isNotBlank() && value.isFinite() && value > 0) point.date to value else null
        }.sortedBy { it.first }
        if (chartPoints.size < 2) return null

        // 按真实累计净值或收盘价计算。累计净值除权时会自然下降，适合作为最大回撤口径。
        val start = chartPoints.first().second
        val shares = initialAmount / start
        val points = chartPoints.map { (date, price) -> BacktestPoint(date, shares * price) }
        val finalValue = points.last().value
        val returnPercent = (finalValue - initialAmount) / initialAmount * 100.0
        val minAfterPeak = points.fold(Pair(initialAmount, 0.0)) { acc, point ->
            val peak = maxOf(acc.first, point.value)
            val drawdown = if (peak > 0) (peak - point.value) / peak * 100.0 else 0.0
            Pair(peak, maxOf(acc.second, drawdown))
        }.second
        val profitAmount = finalValue - initialAmount
        val dateSpanDays = points.takeIf { it.size >= 2 }?.let {
            val parsed = it.mapNotNull { point -> parseSimpleDate(point.date)?.toEpochDay() }
            if (parsed.size >= 2) (parsed.last() - parsed.first()).coerceAtLeast(1)
            else (points.size - 1).coerceAtLeast(1).toLong()
        } ?: 1
        val months = dateSpanDays / 30.44
        val monthlyReturn = if (months > 0.0) returnPercent / months else returnPercent
        return BacktestResult(
            code = code,
            name = "$code 基金",
            initialAmount = initialAmount,
            finalValue = finalValue,
            returnPercent = returnPercent,
            profitAmount = profitAmount,
            maxDrawdown = minAfterPeak,
            monthlyReturn = monthlyReturn,
            tradeCost = 0.0,
            points = points,
            needsRealDataConfirm = needsConfirm,
            message = "V1按真实累计净值计算；暂不包含申购费、赎回费和分红税。"
        )
    }

    private fun parseSimpleDate(value: String): java.time.LocalDate? = runCatching {
        java.time.LocalDate.parse(value.take(10))
    }.getOrNull()

    fun getHomeSummaryMetrics(): HomeSummaryMetrics {
        val priceMap = latestPrices.value
        val rows = holdings.mapNotNull { h ->
            val holding = h.shares * h.cost
            if (holding <= 0) return@mapNotNull null
            val estimate = (priceMap[h.fundCode] ?: 0.0) - h.cost
            val today = h.shares * estimate
            val name = funds.firstOrNull { it.code == h.fundCode }?.name ?: h.fundCode
            Triple(name, today, holding)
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

    private fun applyUpdateInfo(info: AppUpdateInfo, isBackground: Boolean) {
        val isNewer = isNewerVersion(info.latestVersion, BuildConfig.VERSION_NAME)
        availableUpdate.value = if (isNewer && !info.forceUpdate) info else null
        if (isBackground) {
            updatePromptEnabled.value = isNewer && updateAutoCheckEnabled.value && !info.forceUpdate
            if (updatePromptEnabled.value) showUpdateDialog.value = true
        }
    }

    fun openUpdateDownloadPage() {
        val update = availableUpdate.value ?: return
        val url = update.downloadUrl.ifBlank { update.releaseUrl }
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
                val apk = withContext(Dispatchers.IO) { downloadUpdateApk(app, update) }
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

    private suspend fun downloadUpdateApk(context: Application, update: AppUpdateInfo): File? {
        if (update.apkUrl.isBlank()) return null
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, "FundDay_${update.latestVersion}.apk")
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

    private fun installApk(file: File) {
        val context = getApplication<Application>()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    fun getFund(code: String): FundEntry? {
        return funds.firstOrNull { it.code == code }
    }

    fun getHolding(code: String): FundHolding? {
        return holdings.firstOrNull { it.fundCode == code }
    }

    fun exportBackupCsv(): String {
        val rows = buildList {
            add(listOf("基金代码", "持仓金额", "持仓成本价"))
            holdings
                .filter { it.fundCode.isNotBlank() && it.currentValue > 0.0 }
                .forEach { holding ->
                    add(listOf(
                        holding.fundCode,
                        toBackupNumber(holding.currentValue),
                        toBackupCostPriceNumber(holding.cost)
                    ))
                }
        }
        return "\uFEFF" + rows.joinToString("\n") { row ->
            row.joinToString(",") { value -> value.csvEscape() }
        }
    }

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

}

data class MarketRanking(
    val name: String,
    val code: String,
    val price: Double,
    val change: Double,
    val changePercent: Double
)

data class MarketIndexData(
    val points: List<TradeVolumePoint>,
    val openVal: Double,
    val highVal: Double,
    val lowVal: Double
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

data class WatchSearchResult(
    val code: String,
    val name: String,
    val type: String,
    val region: String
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
