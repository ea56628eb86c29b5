/*
 * Searches funds and stocks for one keyword on the IO dispatcher and returns one list for the
 * watchlist search. Fund hits become WatchSearchResult rows, and stock hits follow them. Entries
 * with the same type, code and secid are collapsed, keeping the first. The result holds at most 40
 * rows.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.model.WatchSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun FundRepository.searchWatchlist(
    keyword: String,
    typeFilter: WatchItemType?
): List<WatchSearchResult> = withContext(Dispatchers.IO) {
    val cleanKeyword = keyword.trim()
    // Both searches get the uppercased keyword, while the validity check sees the original case.
    val normalizedKeyword = cleanKeyword.uppercase(Locale.ROOT)
    // A keyword made only of whitespace returns an empty list before either search runs.
    if (cleanKeyword.isBlank()) return@withContext emptyList()

    // A null filter searches both types.
    val fundResults = if ((typeFilter == null || typeFilter == WatchItemType.FUND) &&
        isValidFundSearchKeyword(cleanKeyword)
    ) {
        // Funds are capped at 24, so at least 16 of the 40 final slots stay open for stocks.
        searchFunds(normalizedKeyword).take(24).map { fund ->
            WatchSearchResult(
                type = WatchItemType.FUND,
                code = fund.code,
                name = fund.shortName.ifBlank { fund.fullName },
                yearChange = fund.yearChange
            )
        }
    } else {
        emptyList()
    }

    // Unlike funds, stocks are searched without any keyword validity check.
    val stockResults = if (typeFilter == null || typeFilter == WatchItemType.STOCK) {
        searchStocks(normalizedKeyword)
    } else {
        emptyList()
    }

    (fundResults + stockResults)
        .distinctBy { "${it.type}:${it.code}:${it.secid}" }
        .take(40)
}
