package com.example.fundtracker

import android.app.Application
import android.content.SharedPreferences
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundDisplayCategory
import com.example.fundtracker.model.FundDisplayPolicy
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundEstimate
import com.example.fundtracker.model.FundTypeFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.ApplicationViewModel

class FundViewModel : ApplicationViewModel() {

    private val repository = FundRepository()
    private val prefs: SharedPreferences = getApplication<Application>().getSharedPreferences("fund_data", android.content.Context.MODE_PRIVATE)

    private fun buildScreenshotDrafts(lines: List<String>, source: String): List<ScreenshotHoldingDraft> {
        val drafts = mutableListOf<ScreenshotHoldingDraft>()
        val nameCandidates = mutableSetOf<String>()

        lines.forEachIndexed { index, line ->
            val code = line.extractFundCodeToken(allowPlainCode = false).ifBlank {
                line.extractFundCodeToken().takeIf { line.cleanOcrLine() == it }.orEmpty()
            }
            if (code.isBlank() || !isLikelyScreenshotFundCode(lines, index, code)) return@forEachIndexed
            val local = lines.windowAround(index, before = 4, after = 8)
            val (share, amountNeedsAdjust) = local.extractScreenshotAmount(code)
            val name = extractScreenshotFundName(lines, index, code)
            drafts += ScreenshotHoldingDraft(
                code = code,
                name = name,
                shares = share,
                needsShareAdjust = amountNeedsAdjust
            )
            if (name.isNotBlank()) nameCandidates += name
        }

        lines.forEachIndexed { index, line ->
            val name = line.toPotentialFundName() ?: return@forEachIndexed
            // Names already captured next to a code are skipped, so the same holding isn't added
            // twice.
            if (name in nameCandidates || drafts.any { it.name == name }) return@forEachIndexed
            // Screenshots from 天天基金 look 8 lines ahead for the amount, others 6.
            val local = lines.windowAround(index, before = 1, after = if (source == "天天基金") 8 else 6)
            val (share, amountNeedsAdjust) = local.extractScreenshotAmount(fundCode = "")
            drafts += ScreenshotHoldingDraft(
                name = attachAdjacentFundNameSuffix(lines, index, name),
                shares = share,
                needsShareAdjust = amountNeedsAdjust || share == null
            )
        }

        // Drafts with neither code nor name are dropped, and at most 20 are kept.
        return drafts
            .filter { it.code.isNotBlank() || it.name.isNotBlank() }
            .take(20)
    }

    private suspend fun buildUpdatedEntry(entry: FundEntry, estimate: FundEstimate): FundEntry {
        // This writes the classification onto the passed entry itself, not only onto the copies.
        if (entry.fundTypeFilter == null) entry.fundTypeFilter = FundDatabase.classifyFund(entry)
        // This copy only feeds the display policy and the realtime check. The returned entry is
        // rebuilt from entry.
        val updated = entry.copy(
            code = estimate.code,
            name = estimate.name.ifBlank { entry.name },
            fundType = entry.fundType,
            estimate = estimate.estimate,
            estimateChange = estimate.estimateChange.ifBlank { estimate.change },
            estimateTime = estimate.time,
            navDate = estimate.navDate,
            prevChange = estimate.change,
            time = estimate.time
        )
        val displayPolicy = FundDisplayPolicy.of(updated)
        var listedQuote: FundEstimate? = null
        if (displayPolicy.category == FundDisplayCategory.ETF_LOF) {
            listedQuote = repository.fetchListedFundQuote(entry.code)
        }

        val hasRealtimeEstimate = updated.hasRealtimeEstimate()
        // The priority is listed quote, then the realtime change, then the previous change,
        // falling back to the current change.
        val correctChange = when {
            listedQuote != null -> listedQuote.change
            hasRealtimeEstimate -> estimate.change
            else -> estimate.prevChange.ifBlank { estimate.change }
        }
        // If there is no previous change, the current change is used only when there is no
        // realtime estimate. Otherwise the stored confirmed change is kept.
        val repairedShareBuyConfirmedChange = estimate.prevChange.ifBlank {
            if (!hasRealtimeEstimate) estimate.change else entry.confirmedChange.orEmpty()
        }
        val correctNavDate = estimate.navDate
        val allowInterfaceEstimate = fundEstimationEnabled.value && displayPolicy.allowInterfaceEstimate
        // If the new estimate is blank, the previous stored estimate is kept.
        val rawEstimate = estimate.estimate.takeIf { allowInterfaceEstimate && it.isNotBlank() } ?: entry.estimate
        // An ETF/LOF listed quote takes priority, so the interface estimate is dropped whenever
        // one was fetched.
        val correctEstimate = if (listedQuote == null && allowInterfaceEstimate) rawEstimate else ""
        val correctEstimateChange = if (listedQuote == null && allowInterfaceEstimate && correctEstimate.isNotBlank()) when {
            estimate.estimate.isNotBlank() -> estimate.estimateChange.ifBlank { estimate.change }
            // The old change is reused only when the kept estimate is the old one, so that change
            // and value stay paired.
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
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val confirmedNavSeenDate = if (observedNav.isNotBlank()) {
            when {
                // Once a seen date is recorded for this NAV date, it is kept. A blank previous NAV
                // date, as on the first refresh, leaves it blank.
                previousNavSeenForDate == observedNav && previousVisibleConfirm.isNotBlank() -> previousVisibleConfirm
                // The date is stamped as today only when a known earlier NAV date is replaced by a
                // different one.
                previousNavDate.isNotBlank() && previousNavDate != observedNav -> todayStr
                else -> ""
            }
        } else {
            ""
        }
        val confirmedNavUserCheckedDate = observedNav

        // The algorithm fields are blanked here, so a returned entry never carries a stale model
        // estimate from an earlier refresh.
        val updatedWithApi = entry.copy(
            navDate = observedNav,
            prevChange = correctChange,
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

        // The algorithm estimate is computed only when there is no listed quote, estimation is on,
        // the policy allows a model estimate, the market is open, no realtime estimate exists and
        // no confirmed daily figure is shown. Otherwise the API result is returned as is.
        if (listedQuote != null || !fundEstimationEnabled.value || !FundDisplayPolicy.of(updatedWithApi).allowModelEstimate || !isCnModelMarketOpen() || updatedWithApi.hasRealtimeEstimate() || updatedWithApi.shouldShowConfirmedDailyMetric()) {
            return updatedWithApi
        }

        val equityDetail = if (FundDatabase.classifyFund(updatedWithApi) == FundTypeFilter.EQUITY) {
            repository.fetchFundPortfolioDetail(updatedWithApi.code, useCache = true)
        } else {
            null
        }
        repository.estimateFundChange(updatedWithApi, marketIndices.toList(), equityDetail)?.let { (estimatedValue, estimatedChange) ->
            updatedWithApi.estimatedValueByAlgo = estimatedValue
            updatedWithApi.estimatedChangeByAlgo = estimatedChange
            updatedWithApi.estimatedTimeByAlgo = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        }
        return updatedWithApi
    }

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

    private fun String.cleanOcrLine(): String {
        return this
            .trim()
            .replace("：", ":")
            .replace("，", ",")
            .replace("￥", "¥")
            .replace(Regex("\\s+"), " ")
    }

    private fun String.cleanPastedFundName(): String {
        // Only standalone six-digit runs are removed. If what remains isn't a recognised name, the
        // whole cleaned line is used instead.
        val cleaned = cleanOcrLine()
            .replace(Regex("(?<!\\d)\\d{6}(?!\\d)"), "")
            .replace(Regex("[|,，]+"), " ")
            .trim()
        val strict = cleaned.toPotentialFundName()
        if (strict != null) return strict
        return cleanOcrLine().trim()
    }

    private fun clearFundEstimationAndRevalue() {
        stripFundEstimationFields()
        for (hold in holdings) {
            // A holding with no matching fund entry keeps its old valuation.
            val entry = funds.find { it.code == hold.fundCode }
            if (entry != null) updateHoldingValuation(hold, entry)
        }
    }

    private fun consumeAiScreenshotImportQuota() {
        resetAiScreenshotUsageIfNeeded()
        val current = prefs.getInt("ai_screenshot_import_usage_count", 0)
        prefs.edit().putInt("ai_screenshot_import_usage_count", current + 1).apply()
    }

    private fun currentAppVersionCode(): Int {
        return try {
            val packageInfo = getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
            // longVersionCode is truncated to Int, which drops its upper 32 bits.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt()
            else @Suppress("DEPRECATION") packageInfo.versionCode
        } catch (e: Exception) { 9 }
    }

    private fun detectScreenshotSource(lines: List<String>): String {
        val text = lines.joinToString(" ")
        return when {
            // 支付宝 is checked first, so text naming both sources counts as 支付宝.
            text.contains("支付宝") || text.contains("蚂蚁") -> "支付宝"
            text.contains("天天基金") || text.contains("东方财富") -> "天天基金"
            else -> "通用"
        }
    }
}
