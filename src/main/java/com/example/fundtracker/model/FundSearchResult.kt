/*
 * One fund search hit; only the code and names are required, and source defaults to "online".
 */
package com.example.fundtracker.model

data class FundSearchResult(
    val code: String,
    val shortName: String,
    val fullName: String,
    val fundType: String = "",
    val manager: String = "",
    val source: String = "online",
    val yearChange: String = ""
)
