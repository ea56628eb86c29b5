package com.example.fundtracker.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Gain/loss colors provided by the theme.
 * positive = color shown when value >= 0, negative = color when value < 0.
 */
data class GainLossColors(
    val positive: Color,
    val negative: Color,
    val neutral: Color = Color.Unspecified
)
