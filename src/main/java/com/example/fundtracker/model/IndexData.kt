/*
 * Holds one index quote as display strings, with a separate flag for its direction.
 */
package com.example.fundtracker.model

data class IndexData(
    val secid: String = "",
    val name: String,
    val value: String,
    val change: String,
    val changePercent: String = "",
    val isPositive: Boolean,
    val status: String
)
