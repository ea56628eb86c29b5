package com.example.fundtracker.model

/** 自选搜索的候选结果。 */
data class WatchSearchResult(
    val type: WatchItemType,
    val code: String,
    val name: String,
    val secid: String = "",
    val market: String = "",
    val yearChange: String = ""
)
