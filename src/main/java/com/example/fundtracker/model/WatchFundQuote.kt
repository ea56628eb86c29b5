package com.example.fundtracker.model

/** 自选基金的行情快照。 */
data class WatchFundQuote(
    val code: String,
    val name: String,
    val nav: String = "--",
    val date: String = "",
    val dailyChange: String = "-",
    val dailyChangeSource: WatchFundChangeSource = WatchFundChangeSource.NAV,
    val premiumRate: String = "-",
    val returns: PeriodReturnSet = PeriodReturnSet()
)
