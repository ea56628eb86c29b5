/*
 * Tries each kline URL in turn and returns the first non-empty parsed series. A failed request or
 * empty parse moves on to the next URL, and running out of URLs yields an empty list.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog

private fun isKlinePayload(body: String) =
    body.contains("\"klines\"") || body.contains("\"data\"")

suspend fun FundRepository.fetchStockKline(secid: String): List<FundRepository.StockKlinePoint> {
    ApiCatalog.stockKline(secid).forEach { url ->
        val body = apiClient.getText(listOf(url)) { isKlinePayload(it) }?.body ?: return@forEach
        val points = parseStockKlinePoints(body)
        if (points.isNotEmpty()) return points
    }
    return emptyList()
}
