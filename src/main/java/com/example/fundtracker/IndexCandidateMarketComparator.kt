/*
 * Orders index configs by the value FundDatabase.classifyIndexMarket gives for each config's secid
 * and name, using that value's natural ordering.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.IndexConfig

class IndexCandidateMarketComparator : Comparator<IndexConfig> {
    override fun compare(
        a: IndexConfig,
        b: IndexConfig
    ): Int = compareValues(
        FundDatabase.classifyIndexMarket(a.secid, a.name),
        FundDatabase.classifyIndexMarket(b.secid, b.name)
    )
}
