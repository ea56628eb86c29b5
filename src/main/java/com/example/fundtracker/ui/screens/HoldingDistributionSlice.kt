/*
 * Read-only data class pairing a text label and numeric value with a Compose color.
 */
package com.example.fundtracker.ui.screens

data class HoldingDistributionSlice(
    val label: String,
    val value: Double,
    val color: androidx.compose.ui.graphics.Color,
)
