/*
 * Repeats an index and fund refresh every given number of seconds until the calling coroutine is
 * cancelled, printing and skipping any round that fails.
 */
package com.example.fundtracker

import kotlinx.coroutines.delay

suspend fun FundViewModel.runAutoRefreshLoop(seconds: Int): Unit {
		while (true) {
			// Waits before refreshing; 1000L gives Long math, so 30 becomes 30000 ms without Int
			// overflow.
			delay(seconds * 1000L)
			try {
				refreshMarketIndicesNow()
				refreshFundsInBatch(funds.toList())
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}
