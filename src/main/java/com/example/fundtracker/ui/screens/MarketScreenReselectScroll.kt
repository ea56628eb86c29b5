/*
 * Scrolls the ranking list back to its top when the market that is already selected is selected
 * again.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun marketScreenReselectScroll(
    selectedMarket: MutableState<String>,
    market: String,
    reselectTick: Int,
    rankingListState: LazyListState
) {
    // With a reselectTick of 0 the list never scrolls, even for the current market.
    if (selectedMarket.value == market && reselectTick > 0) {
        rankingListState.scrollToItem(0)
    }
}
