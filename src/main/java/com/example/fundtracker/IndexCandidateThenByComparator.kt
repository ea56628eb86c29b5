/*
 * Uses the primary comparator's result when it is nonzero and otherwise falls back to comparing
 * names, so ties on the primary key still get a fixed order.
 */
package com.example.fundtracker

import com.example.fundtracker.model.IndexConfig

class IndexCandidateThenByComparator(
    private val primary: Comparator<IndexConfig>
) : Comparator<IndexConfig> {
    override fun compare(
        a: IndexConfig,
        b: IndexConfig
    ): Int {
        val cmp = primary.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(a.name, b.name)
    }
}
