/*
 * Holds one news entry; only id, title, source and url have no defaults.
 */
package com.example.fundtracker.model

data class NewsItem(
    val id: String,
    val title: String,
    val summary: String = "",
    val source: String,
    val category: String = "",
    val timeText: String = "",
    val timestamp: Long = 0L,
    val url: String,
    val important: Boolean = false
)
