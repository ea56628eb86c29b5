/*
 * Fetches one stock's latest quote and turns the first diff entry into display strings, with
 * placeholders for missing fields. A blank secid, failed request, missing entry or any exception
 * gives null.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog

private fun isQuotePayload(body: String) =
    body.contains("\"diff\"") || body.contains("\"f2\"")

suspend fun FundRepository.fetchStockLatestQuote(secid: String): FundRepository.StockLatestQuote? {
    if (secid.isBlank()) return null
    return try {
        val body = apiClient.getText(ApiCatalog.stockLatestQuote(secid)) { isQuotePayload(it) }?.body ?: return null
        val diff = body.extractJsonObject()?.optJSONObject("data")?.optJSONArray("diff")?.optJSONObject(0) ?: return null
        val latestPrice = diff.optDoubleValue("f2", "price")
        val rawChangePercent = diff.optFirstString("f3", "changePercent")?.takeIf { it.isNotBlank() }
        // A blank or absent f3 becomes "-", which later parses to no number.
        val changePercent = rawChangePercent?.let(::formatPlainPercent) ?: "-"
        val trimmedPercent = changePercent.trim()
            .removePrefix("+")
            .removeSuffix("%")
        // Stripping a leading "+" and trailing "%" lets text like "+1.25%" parse as 1.25.
        val changeValue = trimmedPercent.toDoubleOrNull()
        val displayName = diff.optFirstString("f14", "name")
        val displayPrice = latestPrice?.let { formatPlainNumber(it) } ?: "--"
        val updatedAt = formatQuoteTimestamp(diff.optFirstString("f124", "timestamp"))

        FundRepository.StockLatestQuote(
            name = displayName,
            price = displayPrice,
            change = changePercent,
            date = updatedAt,
            isPositive = changeValue?.let { it >= 0 } ?: true
        )
    } catch (e: Exception) {
        null
    }
}
