/*
 * Orders secid candidates for one holding by scoreFor, highest first, so after sorting the best
 * candidate sits at index 0.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundTopStockHolding

/**
 * 股票 secid 候选评分比较器
 * 分数高的排在前面
 */
private class TopStockSecidScoreComparator(
    private val stock: FundTopStockHolding
) : Comparator<FundRepository.TopStockSecidCandidate> {
    override fun compare(
        a: FundRepository.TopStockSecidCandidate,
        b: FundRepository.TopStockSecidCandidate
    ): Int {
        val aScore = a.scoreFor(stock)
        val bScore = b.scoreFor(stock)
        // Swapping the arguments reverses the order, and equal scores return 0.
        return compareValues(bScore, aScore) // 降序
    }
}
