/*
 * Click action that opens a stock's detail page through the stock_web navigation route.
 */
package com.example.fundtracker.ui.screens

import android.net.Uri
import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.model.RankingItem
import androidx.navigation.NavController

internal class MarketScreenStockLinkAction(
    private val item: RankingItem,
    private val navController: NavController
) : Function0<Unit> {
    override fun invoke() {
        // A blank secid makes the click do nothing.
        if (item.secid.isNotBlank()) {
            // The URL is encoded so its slashes and query characters stay inside a single route
            // argument instead of splitting the path.
            val encodedUrl = Uri.encode(ApiCatalog.stockDetailPageUrl(item.secid, item.code))
            navController.navigate("stock_web/$encodedUrl")
        }
    }
}
