/*
 * Outcome of one fetch attempt; the defaults describe a status with nothing recorded.
 */
package com.example.fundtracker.data.api

data class ApiStatus(
    val sourceName: String = "",
    val success: Boolean = false,
    val message: String = "",
    val updatedAt: Long = 0L,
)
