/*
 * Holds one watchlist entry; secid and market default empty, order zero.
 */
package com.example.fundtracker.model

data class WatchlistItem(
    val type: WatchItemType,
    val code: String,
    val name: String,
    val secid: String = "",
    val market: String = "",
    val order: Int = 0
)
