/*
 * Runs the fetch-with-fallback loop. getText takes a list built by ApiCatalog, lets
 * ApiRuntimeConfig order it, and makes blocking OkHttp calls one endpoint at a time until one
 * returns a 2xx status and a body the validator accepts. Both success and total failure are
 * reported back to ApiRuntimeConfig.
 */
package com.example.fundtracker.data.api

import okhttp3.OkHttpClient
import okhttp3.Request

class ApiClient(
    private val client: OkHttpClient
) {
    // Tries the endpoints in configured order and returns the first body the validator accepts.
    fun getText(
        endpoints: List<ApiEndpoint>,
        bodyValidator: (String) -> Boolean = { it.isNotBlank() }
    ): ApiFetchResult? {
        val ordered = ApiRuntimeConfig.ordered(endpoints)
        // An empty ordering returns null without recording any failure.
        if (ordered.isEmpty()) return null

        var lastErrorMessage = "暂无可用数据源"
        var attemptedEndpointName = ordered.first().name

        for (endpoint in ordered) {
            attemptedEndpointName = endpoint.name
            try {
                val request = Request.Builder()
                    .url(endpoint.url)
                    .header("User-Agent", ApiCatalog.DEFAULT_USER_AGENT)
                    .apply {
                        endpoint.headers.forEach { (key, value) -> header(key, value) }
                    }
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        lastErrorMessage = "HTTP ${response.code}"
                        // return@use only leaves the use block, which closes the response, and the
                        // loop then moves on to the next endpoint.
                        return@use
                    }
                    // A missing body becomes an empty string, which the default validator rejects.
                    val body = response.body?.string().orEmpty()
                    if (!bodyValidator(body)) {
                        lastErrorMessage = "返回数据为空或格式不匹配"
                        return@use
                    }
                    ApiRuntimeConfig.recordSuccess(endpoint)
                    return ApiFetchResult(endpoint, body)
                }
            } catch (error: Exception) {
                lastErrorMessage = error.message ?: error.javaClass.simpleName
            }
        }

        // Reached only after every endpoint has failed. The failure is filed under the first
        // endpoint's capability with the last endpoint's name and error, so only the last error is
        // kept.
        ApiRuntimeConfig.recordFailure(
            ordered.first().capability,
            attemptedEndpointName,
            lastErrorMessage
        )
        return null
    }
}
