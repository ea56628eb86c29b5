/*
 * Holds the app's fixed ARGB colour constants in one object, grouped by role: brand, surfaces,
 * text, gain/loss, chips, dividers and gradients. The theme builds its day and night Material
 * palettes and its gain/loss colour pairs from these values, so changing one here changes every
 * place the theme uses it.
 */
package com.example.fundtracker.ui.theme

import androidx.compose.ui.graphics.Color

object FundTrackerColors {
    // Brand palette
    val Primary            = Color(0xFF4F46E5)
    val PrimaryDark        = Color(0xFF3730A3)
    val PrimaryLight       = Color(0xFF818CF8)
    val PrimaryContainer   = Color(0xFFEEF2FF)
    val Secondary          = Color(0xFF0D9488)
    val SecondaryDark      = Color(0xFF0F766E)
    val SecondaryContainer = Color(0xFFF0FDFA)
    val Accent             = Color(0xFFF43F5E)
    val AccentContainer    = Color(0xFFFFF1F2)

    // Surfaces
    val SurfaceLight     = Color(0xFFF8FAFC)
    val SurfaceDark      = Color(0xFF0F172A)
    val SurfaceCardLight = Color(0xFFFFFFFF)
    val SurfaceCardDark  = Color(0xFF1E293B)

    // Text
    val TextPrimary       = Color(0xFF0F172A)
    val TextSecondary     = Color(0xFF64748B)
    val TextTertiary      = Color(0xFF94A3B8)
    val TextOnDark        = Color(0xFFF1F5F9)
    val TextSecondaryOnDark = Color(0xFF94A3B8)

    // Fixed palette for gain/loss
    val GainRed    = Color(0xFFDC2626)
    /**
     * LossGreen has the same value as GainGreen, and GainRed the same as LossRed. The two pairs
     * only swap which colour means a rise.
     */
    val LossGreen  = Color(0xFF16A34A)

    // GREEN_UP_RED_DOWN equivalents
    val GainGreen = Color(0xFF16A34A)
    val LossRed   = Color(0xFFDC2626)

    // Chips
    val ChipBackground = Color(0xFFF1F5F9)
    val ChipText       = Color(0xFF475569)

    // Dividers
    val Divider     = Color(0xFFE2E8F0)
    val DividerDark = Color(0xFF334155)

    // Gradient start/end
    val GradientStart = Color(0xFF4F46E5)
    val GradientEnd   = Color(0xFF7C3AED)

    // Profit state gradient
    val GradientProfitStart = Color(0xFF0D9488)
    val GradientProfitEnd   = Color(0xFF059669)

    // Loss state gradient
    val GradientLossStart = Color(0xFFE11D48)
    val GradientLossEnd   = Color(0xFFBE123C)
}
