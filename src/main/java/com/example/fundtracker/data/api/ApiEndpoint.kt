/*
 * Describes one remote source serving a capability, with URL and optional headers.
 */
package com.example.fundtracker.data.api

data class ApiEndpoint(
    val capability: ApiCapability,
    val name: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)
