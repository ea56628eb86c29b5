/*
 * Holds one ranking row; trend is a list of floats that defaults to empty.
 */
package com.example.fundtracker.model

data class RankingItem(
    val code: String,
    val name: String,
    val price: String,
    val changePercent: String,
    val isPositive: Boolean,
    val secid: String = "",
    val trend: List<Float> = emptyList()
)
