/*
 * Decides, per fund, which daily figures may be shown: a display category, whether interface and
 * model estimates are allowed, whether a confirmed daily metric is shown at all, and how many
 * weekdays a confirmed NAV date may trail the expected one. of() classifies the fund through
 * FundDatabase and takes the first matching rule. isConfirmedDateDisplayable then applies the
 * resulting limits to a NAV date.
 */
package com.example.fundtracker.model

import java.util.Calendar
import java.util.Date
import java.util.Locale

data class FundDisplayPolicy(
    val category: FundDisplayCategory,
    val allowInterfaceEstimate: Boolean,
    val allowModelEstimate: Boolean,
    val maxConfirmedLagWeekdays: Int,
    val showConfirmedDailyMetric: Boolean
) {
    /**
     * Rejects when the confirmed metric is off, either date cannot be obtained, or the NAV date is
     * later than expected; otherwise the weekday gap must fit the limit. Example: a NAV on Friday
     * with Monday expected gives a gap of 1, which is rejected under limit 0 but accepted under
     * QDII_GLOBAL's limit of 3.
     */
    fun isConfirmedDateDisplayable(navDate: String, fund: FundEntry): Boolean {
        if (!showConfirmedDailyMetric) return false
        val confirmedDate = navDate.parseKnownDate() ?: return false
        val expectedDate = fund.expectedConfirmedMetricDate() ?: return false
        if (confirmedDate.after(expectedDate)) return false
        return businessDaysBetween(confirmedDate, expectedDate) <= maxConfirmedLagWeekdays
    }

    companion object {
        // 统计 start 之后到 end 为止的工作日数（不含周六、周日）
        private fun businessDaysBetween(start: Date, end: Date): Int {
            // Both ends are cut to midnight so the time of day cannot add a step. The loop counts
            // weekdays after start up to and including end, so equal dates give 0, and only
            // weekends, not holidays, are skipped.
            val calendar = Calendar.getInstance(Locale.CHINA).apply { time = start.startOfDay() }
            val endDate = end.startOfDay()
            var days = 0
            while (calendar.time.before(endDate)) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                if (calendar.get(Calendar.DAY_OF_WEEK) !in listOf(Calendar.SATURDAY, Calendar.SUNDAY)) {
                    days++
                }
            }
            return days
        }

        private fun Date.startOfDay(): Date = Calendar.getInstance(Locale.CHINA).apply {
            time = this@startOfDay
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        fun of(fund: FundEntry): FundDisplayPolicy {
            val profile = FundDatabase.classifyFundProfile(fund)
            // Order decides overlaps: a fund tagged both FOF and QDII gets FOF, and global, gold
            // or bond funds are caught before the ETF/LOF rule. That rule also needs a listed code
            // and no LINKED tag, otherwise the fund falls through to the index or equity rule.
            return when {
                profile.tags.contains(FundSpecialTag.MONEY) -> FundDisplayPolicy(
                    FundDisplayCategory.MONEY, false, false, 0, false
                )
                profile.tags.contains(FundSpecialTag.FOF) -> FundDisplayPolicy(
                    FundDisplayCategory.FOF, false, false, 2, true
                )
                profile.type == FundTypeFilter.GLOBAL ||
                    profile.tags.contains(FundSpecialTag.QDII) ||
                    profile.tags.contains(FundSpecialTag.OVERSEAS) -> FundDisplayPolicy(
                    FundDisplayCategory.QDII_GLOBAL, false, false, 3, true
                )
                profile.type == FundTypeFilter.GOLD -> FundDisplayPolicy(
                    FundDisplayCategory.GOLD_COMMODITY, true, false, 2, true
                )
                profile.type == FundTypeFilter.BOND -> FundDisplayPolicy(
                    FundDisplayCategory.BOND, true, false, 0, true
                )
                !profile.tags.contains(FundSpecialTag.LINKED) &&
                    (profile.tags.contains(FundSpecialTag.ETF) || profile.tags.contains(FundSpecialTag.LOF)) &&
                    isListedTradingFundCode(fund.code) -> FundDisplayPolicy(
                    FundDisplayCategory.ETF_LOF, false, false, 0, true
                )
                profile.type == FundTypeFilter.INDEX -> FundDisplayPolicy(
                    FundDisplayCategory.CN_INDEX, true, true, 0, true
                )
                else -> FundDisplayPolicy(
                    FundDisplayCategory.CN_EQUITY, true, true, 0, true
                )
            }
        }

        /**
         * Needs exactly six digits after trimming and one of the prefixes 5, 15, 16 or 18; for
         * example " 510300 " passes, while "000001" and "15991" do not.
         */
        fun isListedTradingFundCode(code: String): Boolean {
            val value = code.trim()
            if (!value.matches(Regex("\\d{6}"))) return false
            return value.startsWith("5") || value.startsWith("15") || value.startsWith("16") || value.startsWith("18")
        }
    }
}
