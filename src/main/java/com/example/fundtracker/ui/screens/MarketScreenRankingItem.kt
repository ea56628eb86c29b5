/*
 * Renders the ranking row at a given index and pairs it with a click action that opens the stock's
 * page.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.fundtracker.model.RankingItem
import androidx.navigation.NavController

internal class MarketScreenRankingItem(
    private val items: List<Any?>,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes the item is a RankingItem. The click action is remembered per item and
        // controller, so it is rebuilt only when either one changes.
        val item = items[index] as RankingItem
        val onClick = remember(item, navController) { MarketScreenStockLinkAction(item, navController) }
        RankingListItem(item, onClick)
    }
}
