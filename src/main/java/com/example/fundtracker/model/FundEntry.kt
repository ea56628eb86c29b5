/*
 * Holds one fund's quote fields and works out display values by choosing among an interface
 * estimate, an algorithm estimate and the official NAV, each gated by FundDisplayPolicy.of(this).
 * The derived properties rely on two predicates, hasRealtimeEstimate and
 * hasAlgorithmIntradayEstimate. These check whether navDate is today, whether the official date
 * has caught up with the estimate date, and whether the clock is between 09:30 and 15:00 on a
 * weekday. Every check reads Date() or Calendar.getInstance() when it is called and nothing is
 * cached, so the same entry can return different values over time. Date parsing and formatting use
 * Locale.CHINA patterns.
 */
package com.example.fundtracker.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Only code is required. The data-class equals, hashCode and copy cover every mutable field below,
 * so changing a field after the entry is stored in a hash-based collection changes its hash.
 */
data class FundEntry(
    val code: String,
    var name: String = "",
    var fundType: String = "",
    var fundTypeFilter: FundTypeFilter? = null,
    var lastNav: String = "",
    var navDate: String = "",
    var estimate: String = "",
    var estimateChange: String = "",
    var estimateTime: String = "",
    var change: String = "",
    var time: String = "",
    var totalShares: Double = 0.0,
    var estimatedValueByAlgo: String = "",
    var estimatedChangeByAlgo: String = "",
    var estimatedTimeByAlgo: String = "",
    var confirmedChange: String = "",
    var confirmedNavSeenDate: String = "",
    var confirmedNavSeenForNavDate: String = "",
) {
    /**
     * Returns confirmedChange when it is non-blank. Otherwise it falls back to change only while
     * no intraday estimate is active, so during estimation with a blank confirmedChange the result
     * is empty.
     */
    val confirmedChangeText: String
        get() = confirmedChange.ifBlank {
            if (hasIntradayEstimate()) "" else change
        }
    /**
     * A non-empty estimate is returned without consulting the policy or any date checks. The
     * algorithm value is used only when estimate is empty and the algorithm estimate is active.
     */
    val displayEstimate: String
        get() = estimate.ifEmpty {
            if (hasAlgorithmIntradayEstimate()) estimatedValueByAlgo else ""
        }

    val displayEstimatedChange: String
        get() = if (hasAlgorithmIntradayEstimate()) estimatedChangeByAlgo else ""

    /**
     * A usable change wins even outside trading hours. The algorithm change is used only when
     * change is unusable.
     */
    val displayChange: String
        get() = when {
            hasValidChange() -> change
            hasAlgorithmIntradayEstimate() -> estimatedChangeByAlgo
            else -> ""
        }

    /**
     * When the policy allows interface estimates, a non-blank estimate is shown even if it is
     * stale, because the date checks in hasRealtimeEstimate are skipped here. When the policy
     * disallows them, only an active algorithm estimate can fill the column.
     */
    val estimateColumnNav: String
        get() {
            return when {
                !FundDisplayPolicy.of(this).allowInterfaceEstimate &&
                    !hasAlgorithmIntradayEstimate() -> ""
                FundDisplayPolicy.of(this).allowInterfaceEstimate &&
                    estimate.isNotBlank() -> estimate
                hasAlgorithmIntradayEstimate() -> estimatedValueByAlgo
                else -> ""
            }
        }

    /**
     * A blank estimateChange falls back to change, so the column can show the change paired with
     * the estimate.
     */
    val estimateColumnChange: String
        get() = when {
            FundDisplayPolicy.of(this).allowInterfaceEstimate &&
                estimate.isNotBlank() -> estimateChange.ifBlank { change }
            hasAlgorithmIntradayEstimate() -> estimatedChangeByAlgo
            else -> ""
        }

    /**
     * Unlike estimateColumnNav, this requires hasRealtimeEstimate, so an estimate dated on or
     * before navDate is ignored here.
     */
    val intradayEstimateNav: String
        get() = when {
            hasRealtimeEstimate() -> estimate
            hasAlgorithmIntradayEstimate() -> estimatedValueByAlgo
            else -> ""
        }

    val intradayEstimateChange: String
        get() = when {
            hasRealtimeEstimate() -> estimateChange.ifBlank { change }
            hasAlgorithmIntradayEstimate() -> estimatedChangeByAlgo
            else -> ""
        }

    /**
     * The order is a fresh realtime estimate, then official lastNav, then an active algorithm
     * value. As a last resort it returns any non-blank estimate, even a stale one.
     */
    val valuationNav: String
        get() = when {
            hasRealtimeEstimate() -> estimate
            lastNav.isNotBlank() -> lastNav
            hasAlgorithmIntradayEstimate() -> estimatedValueByAlgo
            estimate.isNotBlank() -> estimate
            else -> ""
        }

    /**
     * Needs a numeric NAV and a change that is neither blank nor "--".
     */
    fun hasEstimateColumnData(): Boolean =
        estimateColumnNav.toDoubleOrNull() != null &&
            estimateColumnChange.isNotBlank() &&
            estimateColumnChange != "--"

    /**
     * Reads estimateColumnChange, which here resolves to estimateChange or change because estimate
     * is non-blank and interface estimates are allowed. It returns false once navDate is today or
     * is not earlier than the estimate date.
     */
    fun hasRealtimeEstimate(): Boolean {
        if (!FundDisplayPolicy.of(this).allowInterfaceEstimate) return false
        if (isOfficialNavUpdatedToday()) return false
        return estimate.isNotBlank() &&
            estimateDataDate() != null &&
            estimateColumnChange.isUsableChangeText() &&
            !isOfficialNavUpdatedForEstimate()
    }

    /**
     * All four conditions must hold: weekday trading minutes, non-blank algorithm value and
     * change, and estimatedTimeByAlgo starting with today's date.
     */
    private fun hasAlgorithmIntradayEstimate(): Boolean {
        if (!FundDisplayPolicy.of(this).allowModelEstimate) return false
        if (isOfficialNavUpdatedToday()) return false
        return isInTradingHours() &&
            estimatedValueByAlgo.isNotBlank() &&
            estimatedChangeByAlgo.isNotBlank() &&
            isAlgorithmEstimateFromToday()
    }

    fun hasModelEstimate(): Boolean = hasAlgorithmIntradayEstimate()

    fun hasIntradayEstimate(): Boolean =
        hasRealtimeEstimate() || hasAlgorithmIntradayEstimate()

    fun hasValidChange(): Boolean = change.isUsableChangeText()

    /**
     * Returns false when either date fails to parse. It returns true when the official date equals
     * the estimate date or is later.
     */
    private fun isOfficialNavUpdatedForEstimate(): Boolean {
        val estimateDate = estimateDataDate() ?: return false
        val officialDate = navDate.parseKnownDate() ?: return false
        return !officialDate.before(estimateDate)
    }

    /**
     * Takes estimateTime, or time when estimateTime is blank, and cuts it to its first ten
     * characters before parsing.
     */
    private fun estimateDataDate(): Date? = estimateTime.ifBlank { time }.take(10).parseKnownDate()

    /**
     * Matches by prefix against today's yyyy-MM-dd text, so the stored time must begin in that
     * exact format.
     */
    private fun isAlgorithmEstimateFromToday(): Boolean {
        val algorithmEstimateTime = estimatedTimeByAlgo ?: ""
        if (algorithmEstimateTime.isBlank()) return false
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return algorithmEstimateTime.startsWith(today)
    }

    /**
     * A fund counts as lagged when its policy allows at least one weekday of lag.
     */
    fun isLaggedConfirmedMetricFund(): Boolean =
        FundDisplayPolicy.of(this).maxConfirmedLagWeekdays > 0

    /**
     * The confirmed metric is shown only once navDate is today, lastNav is numeric and
     * confirmedChangeText is usable.
     */
    fun shouldShowConfirmedDailyMetric(): Boolean {
        val policy = FundDisplayPolicy.of(this)
        if (lastNav.toDoubleOrNull() == null) return false
        if (!confirmedChangeText.isUsableChangeText()) return false
        return policy.showConfirmedDailyMetric && isOfficialNavUpdatedToday()
    }

    /**
     * Holds only on a weekday-style day where navDate is not today. confirmedNavSeenDate must
     * equal today's date text, and confirmedNavSeenForNavDate must equal the current navDate.
     */
    fun shouldShowLaggedConfirmedDailyMetric(): Boolean {
        val policy = FundDisplayPolicy.of(this)
        if (lastNav.toDoubleOrNull() == null) return false
        if (!confirmedChangeText.isUsableChangeText()) return false
        if (isOfficialNavUpdatedToday()) return false
        if (!policy.showConfirmedDailyMetric) return false
        val seenDate = confirmedNavSeenDate ?: ""
        val seenNavDate = confirmedNavSeenForNavDate ?: ""
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return seenDate == today && seenNavDate == navDate
    }

    /**
     * Examples: "+1.23%" gives 1.23, "-0.5%" gives -0.5, and "--" or blank gives null.
     */
    val confirmedChangePercent: Double?
        get() = confirmedChangeText.trim()
            .removePrefix("+")
            .removeSuffix("%")
            .ifBlank { null }
            ?.toDoubleOrNull()

    val confirmedUpdateShortLabel: String
        get() = formatShortDateLabel(navDate)

    val confirmedUpdateCompactLabel: String
        get() = formatCompactDateLabel(navDate)

    val estimateUpdateShortLabel: String
        get() = formatShortDateLabel(estimateTime.ifBlank { time })

    /**
     * Saturday, Sunday or any time before 09:30 maps to the previous weekday. Any other moment,
     * including after 15:00, maps to now.
     */
    fun expectedConfirmedMetricDate(): Date {
        val now = Date()
        return when {
            !isTradingDay() -> now.previousWeekday()
            isPreMarket() -> now.previousWeekday()
            else -> now
        }
    }

    fun isOfficialNavUpdatedToday(): Boolean {
        val officialDate = navDate.parseKnownDate() ?: return false
        return officialDate.isSameDay(Date())
    }

    /**
     * Only Saturday and Sunday are excluded. If reading the calendar throws, the day is treated as
     * a trading day.
     */
    fun isTradingDay(): Boolean {
        return try {
            val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            day !in listOf(Calendar.SATURDAY, Calendar.SUNDAY)
        } catch (_: Exception) { true }
    }

    /**
     * Text shorter than ten characters cannot hold a full date and is rejected.
     */
    fun isEstimateFromToday(): Boolean {
        val et = estimateTime.ifBlank { time }
        if (et.length < 10) return false
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return et.startsWith(today)
    }

    /**
     * Gives minutes since midnight, for example 10:15 gives 615. It returns null if reading the
     * calendar throws.
     */
    private fun currentMinutes(): Int? {
        return try {
            val cal = Calendar.getInstance()
            cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        } catch (_: Exception) { null }
    }

    /**
     * This depends only on the clock and a usable change, not on any estimate field.
     */
    fun isEstimating(): Boolean {
        if (!isInTradingHours()) return false
        return hasValidChange()
    }

    // Trading session spans 09:30 (570) to 15:00 (900), in minutes since midnight.
    fun isInTradingHours(): Boolean {
        // For example, 14:59 gives 899 and counts as in session, while 15:00 gives 900 and counts
        // as after-market.
        if (!isTradingDay()) return false; val m = currentMinutes() ?: return false; return m in 570..899
    }
    fun isPreMarket(): Boolean {
        if (!isTradingDay()) return false; val m = currentMinutes() ?: return false; return m < 570
    }
    fun isAfterMarket(): Boolean {
        if (!isTradingDay()) return false; val m = currentMinutes() ?: return false; return m >= 900
    }

    /**
     * Both calendars are cut to midnight before subtracting. A difference of 0, 1 or 2 days maps
     * to its own label, and every other difference, including a negative one for a future date,
     * gets the last label.
     */
    private fun formatCompactDateLabel(rawText: String): String {
        val date = parseDateOnly(rawText) ?: return ""
        val todayCalendar = Calendar.getInstance(Locale.CHINA).startOfDay()
        val targetCalendar = Calendar.getInstance(Locale.CHINA).apply {
            time = date
        }.startOfDay()
        // 86,400,000 is the number of milliseconds in a day. Integer division drops any remainder.
        val dayDiff = ((todayCalendar.timeInMillis - targetCalendar.timeInMillis) / 86_400_000L).toInt()
        return when (dayDiff) {
            0 -> "今"
            1 -> "昨"
            2 -> "前"
            else -> "上"
        }
    }

    /**
     * Returns the today label or MM-dd from the first pattern that parses. If none parse, slashes
     * become dashes and the last five characters are kept, or rawText is returned when fewer than
     * five remain.
     */
    private fun formatShortDateLabel(rawText: String): String {
        if (rawText.isBlank()) return ""
        val date = rawText.trim().take(10)
        val locale = Locale.CHINA
        listOf("yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd").forEach { pattern ->
            try {
                val parsed = SimpleDateFormat(pattern, locale).parse(date)
                if (parsed != null) {
                    val todayText = SimpleDateFormat("yyyy-MM-dd", locale).format(Date())
                    val parsedText = SimpleDateFormat("yyyy-MM-dd", locale).format(parsed)
                    if (parsedText == todayText) return "今天"
                    return SimpleDateFormat("MM-dd", locale).format(parsed)
                }
            } catch (_: Exception) {
            }
        }
        return date.replace("/", "-").takeIf { it.length >= 5 }?.takeLast(5) ?: rawText
    }

    /**
     * Returns the date from the first pattern that parses without throwing, or null when none do.
     */
    private fun parseDateOnly(rawText: String): Date? {
        if (rawText.isBlank()) return null
        val date = rawText.trim().take(10)
        return listOf("yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd")
            .firstNotNullOfOrNull { pattern ->
                runCatching {
                    SimpleDateFormat(pattern, Locale.CHINA).parse(date)
                }.getOrNull()
            }
    }

    /**
     * Changes the receiver in place and returns that same Calendar.
     */
    private fun Calendar.startOfDay(): Calendar = apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
