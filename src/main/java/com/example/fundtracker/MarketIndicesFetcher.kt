/*
 * Fetches quotes for only the enabled index configs in one request on the IO dispatcher and parses
 * them against those configs. It returns an empty list when no config is enabled, when no response
 * comes back, or when any exception is thrown.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.IndexData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FundRepository.fetchMarketIndices(indexConfigs: List<IndexConfig>): List<IndexData> = withContext(Dispatchers.IO) {
    val activeIndices = indexConfigs.filter { it.enabled }
    if (activeIndices.isEmpty()) return@withContext emptyList()

    try {
        // Each secid passes through FundDatabase.migrateIndexSecid before the comma join, but the
        // configs given to the parser keep their stored secids.
        val secids = activeIndices.joinToString(",") { FundDatabase.migrateIndexSecid(it.secid) }
        val data = apiClient.getText(ApiCatalog.marketIndices(secids)) { body ->
            body.contains("\"diff\"")
        }?.body ?: return@withContext emptyList()
        parseMarketIndices(data, activeIndices)
    } catch (e: Exception) {
        // The error is only printed, and the caller cannot tell a failure apart from having no
        // data.
        println("获取指数异常: ${e.message}")
        emptyList()
    }
}
