/*
 * Orders ranking items by parsed change percent, ascending, treating an unparseable value as 0.0
 * so it sorts among flat items.
 */
package com.example.fundtracker

import com.example.fundtracker.model.RankingItem

internal class RankingChangeComparator(private val repository: FundRepository) : Comparator<RankingItem> {
    override fun compare(a: RankingItem, b: RankingItem): Int {
        val av = with(repository) { a.changePercent.toPercentNumberOrNull() } ?: 0.0
        val bv = with(repository) { b.changePercent.toPercentNumberOrNull() } ?: 0.0
        return av.compareTo(bv)
    }
}
