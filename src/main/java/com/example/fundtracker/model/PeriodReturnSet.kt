/*
 * Holds returns over seven periods as text, each defaulting to "-" when not given.
 */
package com.example.fundtracker.model

data class PeriodReturnSet(
    val week: String = "-",
    val month: String = "-",
    val threeMonth: String = "-",
    val sixMonth: String = "-",
    val year: String = "-",
    val threeYear: String = "-",
    val sinceStart: String = "-"
)
