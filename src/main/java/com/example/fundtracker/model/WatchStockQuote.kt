package com.example.fundtracker.model

/** 自选股票的行情快照。 */
data class WatchStockQuote(
    val code: String,
    val name: String,
    val secid: String,
    val price: String = "--",
    val date: String = "",
    val dailyChange: String = "-",
    val returns: PeriodReturnSet = PeriodReturnSet(),
    val trend: List<Float> = emptyList(),
    val isPositive: Boolean = true
)
