/*
 * Tracks the latest fetch outcome for each capability in a concurrent map. Each recordSuccess or
 * recordFailure call replaces that capability's earlier entry and stamps it with the current time.
 * statusSnapshot returns a copy of the map.
 */
package com.example.fundtracker.data.api

import java.util.concurrent.ConcurrentHashMap

object ApiRuntimeConfig {
    private val statuses = ConcurrentHashMap<ApiCapability, ApiStatus>()

    /**
     * Returns the list unchanged, so endpoints are tried in the order they are given.
     */
    fun ordered(endpoints: List<ApiEndpoint>): List<ApiEndpoint> {
        return endpoints
    }

    fun recordSuccess(endpoint: ApiEndpoint) {
        statuses[endpoint.capability] = ApiStatus(
            sourceName = endpoint.name,
            success = true,
            message = "OK",
            updatedAt = System.currentTimeMillis(),
        )
    }

    fun recordFailure(capability: ApiCapability, sourceName: String, message: String) {
        statuses[capability] = ApiStatus(
            sourceName = sourceName,
            success = false,
            message = message,
            updatedAt = System.currentTimeMillis(),
        )
    }

    fun statusSnapshot(): Map<ApiCapability, ApiStatus> = statuses.toMap()
}
