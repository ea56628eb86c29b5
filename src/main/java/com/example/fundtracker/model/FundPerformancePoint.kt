/*
 * One return-history point: a date string paired with its return percentage.
 */
package com.example.fundtracker.model

data class FundPerformancePoint(
    val date: String,
    val returnPercent: Float
)
