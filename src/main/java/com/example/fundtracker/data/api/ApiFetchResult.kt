/*
 * Pairs the endpoint that answered with the raw response body text.
 */
package com.example.fundtracker.data.api

data class ApiFetchResult(
    val endpoint: ApiEndpoint,
    val body: String,
)
