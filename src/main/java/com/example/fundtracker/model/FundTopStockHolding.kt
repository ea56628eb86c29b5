/*
 * One top stock holding; its numeric fields stay as text and default to "--".
 */
package com.example.fundtracker.model

data class FundTopStockHolding(
    val code: String = "",
    val name: String = "",
    val latestChange: String = "--",
    val holdingRatio: String = "--",
    val quarterChange: String = "--"
)
