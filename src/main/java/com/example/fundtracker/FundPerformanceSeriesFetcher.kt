/*
 * Builds one performance series for every FundPerformanceRange from a single NAV-point fetch and
 * caches the list per trimmed code together with the time it was stored. On failure the stack
 * trace is printed and an empty list is returned without being cached, so the next call tries
 * again.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundPerformanceRange
import com.example.fundtracker.model.FundPerformanceSeries

internal suspend fun FundRepository.fetchFundPerformanceSeries(code: String): List<FundPerformanceSeries> {
    val trimmed = code.trim()
    val cached = fundPerformanceCache[trimmed]
    // Each cache entry is a pair of the series and its store time, and it is reused only while its
    // age is under CACHE_DURATION.
    if (cached != null && System.currentTimeMillis() - cached.second < CACHE_DURATION) {
        return cached.first
    }
    return try {
        // The points are fetched once and then shared by every range.
        val points = fetchFundNavPoints(trimmed)
        val series = FundPerformanceRange.values().map { range ->
            FundPerformanceSeries(range = range, points = points.toPerformancePoints(range))
        }
        fundPerformanceCache[trimmed] = series to System.currentTimeMillis()
        series
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}
