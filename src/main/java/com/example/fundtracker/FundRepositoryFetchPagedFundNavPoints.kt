/*
 * Collects a fund's NAV history page by page, then drops points with repeated dates and sorts the
 * rest by date.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog

private fun isPagedPayload(body: String) =
    body.contains("\"LSJZList\"") || body.contains("\"Datas\"")

suspend fun FundRepository.fetchPagedFundNavPoints(code: String): List<FundRepository.FundNavPoint> {
    val allPoints = mutableListOf<FundRepository.FundNavPoint>()
    val pageSize = 1000
    for (page in 1..12) {
        val url = ApiCatalog.watchFundHistoryPage(code, page, pageSize)
        val response = apiClient.getText(listOf(url)) { isPagedPayload(it) } ?: break
        val points = parseFundNavPoints(response.body)
        if (points.isEmpty()) break
        allPoints += points
        // A page shorter than 1000 points is taken as the last one, so a 340-point page ends the
        // loop; at most 12 pages are requested.
        if (points.size < pageSize) break
    }
    return allPoints.distinctBy { it.date }.sortedBy { it.date }
}
