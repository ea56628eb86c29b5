/*
 * Works out a listed fund's market price premium over its latest NAV and returns "-" whenever that
 * is not possible. All candidate secids are queried in one request, and the first positive price
 * in the reply is the one used.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import org.json.JSONObject

internal suspend fun FundRepository.fetchFundPremiumRate(latestNav: Double, code: String): String {
    // A NAV of zero or less cannot serve as the base, and a code without candidate secids has no
    // market quote.
    if (latestNav <= 0.0) return "-"
    val secidCandidates = listedFundSecidCandidates(code)
    if (secidCandidates.isEmpty()) return "-"

    return try {
        // The lambda checks the body for the expected JSON keys, and if no response comes back the
        // method returns "-" at once.
        val response = apiClient.getText(ApiCatalog.watchFundMarketQuote(secidCandidates.joinToString(","))) { body ->
            body.contains("\"diff\"") || body.contains("\"f2\"") || body.contains("\"data\"")
        } ?: return "-"
        val marketPrice = JSONObject(response.body)
            .optJSONObject("data")
            ?.optJSONArray("diff")
            ?.let { diff ->
                for (index in 0 until diff.length()) {
                    // Entries that are missing, lack an f2 or price value, or have a price of zero
                    // or less are skipped, and the loop stops at the first usable one.
                    val item = diff.optJSONObject(index) ?: continue
                    val price = item.optDoubleValue("f2", "price") ?: continue
                    if (price <= 0.0) continue
                    return@let price
                }
                null
            }
            ?: return "-"
        formatPercentReturn(marketPrice, latestNav)
    } catch (e: Exception) {
        // Malformed JSON also ends up here and gives "-".
        e.printStackTrace()
        "-"
    }
}
