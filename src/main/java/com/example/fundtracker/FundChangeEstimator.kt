/*
 * Runs the index-based estimate for one fund and turns any exception into a printed stack trace
 * and a null result, so callers get either both estimate strings or null, never an exception.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundPortfolioDetail
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.utils.FundEstimationUtils

internal suspend fun FundRepository.estimateFundChange(
    fund: FundEntry,
    indices: List<IndexData>,
    portfolio: FundPortfolioDetail?
): Pair<String, String>? = try {
    FundEstimationUtils.estimateFundByIndices(fund, indices, portfolio)
} catch (e: Exception) {
    e.printStackTrace()
    null
}
