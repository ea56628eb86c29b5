package com.example.fundtracker.data.api

import unnamed.iu2
import unnamed.ub2

class ApiClient(
    private val client: ub2
) {
    // Tries the endpoints in configured order and returns the first body the validator accepts.
    fun getText(
        endpoints: List<ApiEndpoint>,
        bodyValidator: (String) -> Boolean = { it.isNotBlank() }
    ): ApiFetchResult? {
        // If there are no endpoints, this returns null without recording any failure.
        val ordered = ApiRuntimeConfig.ordered(endpoints)
        if (ordered.isEmpty()) return null

        var lastErrorMessage = "暂无可用数据源"
        // Overwritten per attempt, so after the loop it names the last endpoint tried.
        var attemptedEndpointName = ordered.first().name

        for (endpoint in ordered) {
            attemptedEndpointName = endpoint.name
            try {
                val request = iu2.a()
                    .o(endpoint.url)
                    .e("User-Agent", ApiCatalog.DEFAULT_USER_AGENT)
                    .apply {
                        endpoint.headers.forEach { (key, value) -> e(key, value) }
                    }
                    .b()
                // `use` closes the response on every path, including the early returns that move
                // on to the next endpoint.
                client.w(request).c().use { response ->
                    if (!response.t()) {
                        lastErrorMessage = "HTTP ${response.g()}"
                        return@use
                    }
                    // A missing body becomes "", which the default validator rejects as blank.
                    val body = response.b()?.k().orEmpty()
                    if (!bodyValidator(body)) {
                        lastErrorMessage = "返回数据为空或格式不匹配"
                        return@use
                    }
                    ApiRuntimeConfig.recordSuccess(endpoint)
                    return ApiFetchResult(endpoint, body)
                }
            } catch (error: Exception) {
                // Failures are caught per endpoint, so one failing host does not stop the
                // remaining attempts.
                lastErrorMessage = error.message ?: error.javaClass.simpleName
            }
        }

        // Only the last endpoint's name and error are recorded, under the first endpoint's
        // capability.
        ApiRuntimeConfig.recordFailure(
            ordered.first().capability,
            attemptedEndpointName,
            lastErrorMessage
        )
        return null
    }
}
