/*
 * Holds a position's shares, unit cost and value snapshots, and derives profit from them, either
 * from the stored values or from a FundEntry's confirmed NAV, estimate-column NAV and model
 * intraday NAV. getDailyMetric chooses confirmed figures first, then the estimate column, then the
 * model estimate, and returns an empty FundDailyMetric when none apply.
 */
package com.example.fundtracker.model

data class FundHolding(
    val fundCode: String,
    var shares: Double = 0.0,
    var cost: Double = 0.0,
    var currentValue: Double = 0.0,
    var yesterdayValue: Double = 0.0
) {
    /**
     * 今日盈亏 = 今日最新市值 - 昨日市值（绝对金额）
     */
    val todayProfit: Double
        get() = if (yesterdayValue > 0) currentValue - yesterdayValue else 0.0

    /**
     * Non-negative values get a leading plus and negatives keep the formatter's minus, so 3.5
     * gives "+3.50" and -2 gives "-2.00"; the other format methods follow the same pattern.
     */
    fun formatTodayProfit(): String {
        val value = todayProfit
        val sign = if (value >= 0) "+" else ""
        return "$sign${String.format(java.util.Locale.CHINA, "%.2f", value)}"
    }

    /** 总成本 = 持有份额 * 成本单价 */
    val totalCost: Double
        get() = if (shares > 0 && cost > 0) shares * cost else 0.0

    /**
     * With no positive shares or cost, totalCost is 0 and the whole current value counts as
     * profit.
     */
    val totalProfit: Double
        get() = currentValue - totalCost

    fun formatTotalProfit(): String {
        val value = totalProfit
        val sign = if (value >= 0) "+" else ""
        return "$sign${String.format(java.util.Locale.CHINA, "%.2f", value)}"
    }

    /**
     * Example: 1000 shares at cost 1.2 give a total cost of 1200, and a value of 1320 yields 10.0.
     */
    val totalProfitRate: Double
        get() {
            val cost = totalCost
            return if (cost > 0) (currentValue - cost) / cost * 100 else 0.0
        }

    fun formatTotalProfitRate(): String {
        val value = totalProfitRate
        val sign = if (value >= 0) "+" else ""
        return "$sign${String.format(java.util.Locale.CHINA, "%.2f%%", value)}"
    }

    /**
     * Prefers confirmed NAV times shares, e.g. "1.5" × 200 = 300. It falls back to the stored
     * current value when either is missing or non-positive, and to 0 when that is not positive
     * either.
     */
    fun getConfirmedValue(fund: FundEntry): Double {
        val confirmedNav = fund.lastNav.toDoubleOrNull() ?: 0.0
        if (confirmedNav > 0 && shares > 0) {
            return confirmedNav * shares
        }
        return currentValue.takeIf { it > 0 } ?: 0.0
    }

    /**
     * The confirmed value already includes the day's change, so the previous value is value / (1 +
     * change/100): 1100 at +10% gives 1100 - 1000 = 100. Returns null when the change is unknown,
     * there is no value, or the change is -100% or lower.
     */
    fun getConfirmedDayProfit(fund: FundEntry): Double? {
        val confirmedValue = getConfirmedValue(fund)
        val confirmedChange = fund.confirmedChangePercent ?: return null
        val multiplier = 1.0 + confirmedChange / 100.0
        if (confirmedValue <= 0.0 || multiplier <= 0.0) return null
        return confirmedValue - confirmedValue / multiplier
    }

    fun getConfirmedTotalProfit(fund: FundEntry): Double = getConfirmedValue(fund) - totalCost

    fun getConfirmedTotalProfitRate(fund: FundEntry): Double =
        if (totalCost > 0) getConfirmedTotalProfit(fund) / totalCost * 100 else 0.0

    fun getIntradayEstimateValue(fund: FundEntry): Double? {
        val estimateNav = fund.intradayEstimateNav.toDoubleOrNull()
        if (estimateNav != null && estimateNav > 0 && shares > 0) {
            return estimateNav * shares
        }
        return null
    }

    /**
     * Difference between the model estimate and the confirmed value; getEstimateColumnProfit does
     * the same with the estimate-column NAV.
     */
    fun getIntradayEstimateProfit(fund: FundEntry): Double? {
        val estimateValue = getIntradayEstimateValue(fund) ?: return null
        val confirmedValue = getConfirmedValue(fund)
        if (confirmedValue <= 0) return null
        return estimateValue - confirmedValue
    }

    fun getEstimateColumnValue(fund: FundEntry): Double? {
        val estimateNav = fund.estimateColumnNav.toDoubleOrNull()
        if (estimateNav != null && estimateNav > 0 && shares > 0) {
            return estimateNav * shares
        }
        return null
    }

    fun getEstimateColumnProfit(fund: FundEntry): Double? {
        val estimateValue = getEstimateColumnValue(fund) ?: return null
        val confirmedValue = getConfirmedValue(fund)
        if (confirmedValue <= 0) return null
        return estimateValue - confirmedValue
    }

    /**
     * 优先使用确认净值口径；官方净值当日未更新时，依次尝试实时估值与模型估值。
     */
    fun getDailyMetric(fund: FundEntry, allowIntradayEstimate: Boolean): FundDailyMetric {
        // An empty badge means the confirmed metric is current, "滞" marks a lagged one, and null
        // means confirmed figures are not shown.
        val lagBadge = when {
            fund.shouldShowConfirmedDailyMetric() -> ""
            fund.shouldShowLaggedConfirmedDailyMetric() -> "滞"
            else -> null
        }
        if (lagBadge != null) {
            val profit = getConfirmedDayProfit(fund)
            val changeText = fund.confirmedChangeText
            // Once confirmed figures apply, unusable change text yields an empty metric rather
            // than falling back to estimates.
            return if (changeText.isUsableChangeText()) {
                FundDailyMetric(
                    profit = profit,
                    change = changeText,
                    dateLabel = fund.confirmedUpdateShortLabel,
                    isEstimate = false,
                    sourceLabel = lagBadge
                )
            } else FundDailyMetric()
        }
        // Estimates are only considered while today's official NAV is missing. Both need the
        // caller's permission and usable change text, the estimate-column source wins over the
        // model, and its profit may still be null.
        if (!fund.isOfficialNavUpdatedToday()) {
            val estimateColumnProfit = getEstimateColumnProfit(fund)
            val estimateColumnChangeText = fund.estimateColumnChange
            if (allowIntradayEstimate && fund.hasRealtimeEstimate() && estimateColumnChangeText.isUsableChangeText()) {
                return FundDailyMetric(estimateColumnProfit, estimateColumnChangeText, isEstimate = true, sourceLabel = "估")
            }

            val intradayProfit = getIntradayEstimateProfit(fund)
            val intradayChangeText = fund.intradayEstimateChange
            if (allowIntradayEstimate && fund.hasModelEstimate() && intradayChangeText.isUsableChangeText()) {
                return FundDailyMetric(intradayProfit, intradayChangeText, isEstimate = true, sourceLabel = "估")
            }
        }
        return FundDailyMetric()
    }

}
