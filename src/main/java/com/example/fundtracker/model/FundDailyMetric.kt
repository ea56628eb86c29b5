/*
 * One day's change text and profit for a fund; the derived checks treat blank, "--" and "-" change
 * text as missing.
 */
package com.example.fundtracker.model

data class FundDailyMetric(
    val profit: Double? = null,
    val change: String = "",
    val dateLabel: String = "",
    val isEstimate: Boolean = false,
    val sourceLabel: String = ""
) {
    val hasChangeData: Boolean
        get() = change.isNotBlank() && change != "--" && change != "-"

    /**
     * Depends only on the change text; a metric with only a profit still reports false.
     */
    val hasData: Boolean
        get() = hasChangeData

    val hasProfitData: Boolean
        get() = profit != null

    /**
     * Parses the change text: " +1.25% " gives 1.25, and placeholder or unparsable text gives
     * null.
     */
    val changePercent: Double?
        get() = change.trim().removePrefix("+").removeSuffix("%").takeIf {
            it.isNotBlank() && it != "--" && it != "-"
        }?.toDoubleOrNull()
}
