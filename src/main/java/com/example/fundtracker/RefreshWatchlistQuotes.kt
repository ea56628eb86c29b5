/*
 * Refreshes the quote rows for every watched fund and stock. It snapshots the previous rows and
 * the saved period-return caches, fetches fresh quotes for both types in parallel, and merges each
 * item's fresh quote, old row and cached returns into one new row. The new rows replace the view
 * model's lists in watchlist order, and the updated caches are saved back.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Quote lists are replaced only after both fetches and merges finish; on failure the previous rows
 * stay.
 */
suspend fun FundViewModel.refreshWatchlistQuotes(showRefreshEffect: Boolean) : Unit {
		if (showRefreshEffect) {
			watchlistLoading.value = true
		}

		try {
			ensureWatchQuotePlaceholders()
			val watchedFunds = watchlistItems.filter { it.type == WatchItemType.FUND }
			val watchedStocks = watchlistItems.filter { it.type == WatchItemType.STOCK }
			// Old rows are captured before the lists are cleared further down, so each merge can
			// fall back on that item's previous quote.
			val oldFundMap = watchFundQuotes.associateBy { it.code }
			// Stocks are keyed by code plus secid throughout.
			val oldStockMap = watchStockQuotes.associateBy { watchItemKey(it.code, it.secid) }
			val fundReturnCache = loadWatchReturnCache("market_watch_fund_return_cache_v1")
			val stockReturnCache = loadWatchReturnCache("market_watch_stock_return_cache_v1")

			// Fetches run in parallel; if either throws, coroutineScope cancels the other and the
			// catch below runs.
			coroutineScope {
				val fundJobsDeferred = async(Dispatchers.IO) {
					fetchWatchFundQuotes(watchedFunds)
				}
				val stockJobsDeferred = async(Dispatchers.IO) {
					fetchWatchStockQuotes(watchedStocks)
				}
				// Awaiting funds first does not make the fetches run one after the other, because
				// both async blocks have already started; toMap keeps the last pair when a key
				// repeats.
				val fundLatest = fundJobsDeferred.await().toMap()
				val stockLatest = stockJobsDeferred.await().toMap()
				// These mutable copies collect the updates while the merges below still read the
				// unchanged originals.
				val nextFundReturnCache = fundReturnCache.toMutableMap()
				val nextStockReturnCache = stockReturnCache.toMutableMap()

				// There is one row per watched fund, in watchlist order, even when the fetch
				// returned nothing for that code; the merge then gets null for the latest quote.
				val fundRows = watchedFunds.map { item ->
					val merged = mergeWatchFundQuote(
						item,
						fundLatest[item.code],
						oldFundMap[item.code],
						fundReturnCache[item.code]?.returns
					)
					// Overwrite only when returns hold a value, so an empty fetch keeps the last
					// cached returns.
					if (merged.returns.hasAnyWatchValue()) {
						nextFundReturnCache[item.code] = FundViewModel.WatchPeriodReturnCache(
							merged.returns,
							merged.date,
							System.currentTimeMillis()
						)
					}
					merged
				}
				val stockRows = watchedStocks.map { item ->
					val key = watchItemKey(item.code, item.secid)
					val merged = mergeWatchStockQuote(
						item,
						stockLatest[key],
						oldStockMap[key],
						stockReturnCache[key]?.returns
					)
					if (merged.returns.hasAnyWatchValue()) {
						nextStockReturnCache[key] = FundViewModel.WatchPeriodReturnCache(
							merged.returns,
							merged.date,
							System.currentTimeMillis()
						)
					}
					merged
				}

				watchFundQuotes.clear()
				watchFundQuotes.addAll(fundRows)
				watchStockQuotes.clear()
				watchStockQuotes.addAll(stockRows)
				// Saved caches keep only items still watched, dropping removed ones.
				saveWatchReturnCache(
					"market_watch_fund_return_cache_v1",
					nextFundReturnCache.filterKeys { code -> watchedFunds.any { it.code == code } }
				)
				saveWatchReturnCache(
					"market_watch_stock_return_cache_v1",
					nextStockReturnCache.filterKeys { key -> watchedStocks.any { watchItemKey(it.code, it.secid) == key } }
				)
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// The message is shown whether or not a refresh effect was asked for, so silent
			// refreshes also report failures.
			showMessage("自选刷新失败，请稍后重试")
		} finally {
			// In finally so the flag resets even when the refresh fails.
			if (showRefreshEffect) {
				watchlistLoading.value = false
			}
		}
	}
