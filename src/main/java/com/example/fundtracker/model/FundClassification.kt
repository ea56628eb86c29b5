/*
 * Pairs a fund's type filter with its special tags, which default to an empty set.
 */
package com.example.fundtracker.model

data class FundClassification(
    val type: FundTypeFilter,
    val tags: Set<FundSpecialTag> = emptySet()
)
