/*
 * Groups one fund's quote fields as plain strings; only the code must be given.
 */
package com.example.fundtracker.model

data class FundEstimate(
    val code: String,
    val name: String = "",
    val lastNav: String = "",
    val navDate: String = "",
    val estimate: String = "",
    val change: String = "",
    val time: String = "",
    val estimateChange: String = "",
    val prevChange: String = ""
)
