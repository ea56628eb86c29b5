/*
 * Market index entry keyed by secid; enabled is mutable, so it can be toggled in place.
 */
package com.example.fundtracker.model

data class IndexConfig(
    val secid: String,
    val name: String,
    var enabled: Boolean = true
)
