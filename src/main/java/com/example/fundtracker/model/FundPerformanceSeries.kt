/*
 * Groups return points under one period; the point list defaults to empty.
 */
package com.example.fundtracker.model

data class FundPerformanceSeries(
    val range: FundPerformanceRange,
    val points: List<FundPerformancePoint> = emptyList()
)
