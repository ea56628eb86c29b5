/*
 * Turns a theme mode and a gain/loss colour mode into colours for the composables inside it.
 * FundTrackerTheme picks one of three Material 2 palettes by mode and converts it to a Material 3
 * scheme, so both MaterialTheme layers share one palette. It also publishes the mode and a
 * GainLossColors pair through composition locals. gainLossColor reads that pair to colour a number
 * by its sign, and stealth mode replaces the user's gain/loss choice with grey tones.
 */
package com.example.fundtracker.ui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import com.example.fundtracker.model.AppThemeMode
import com.example.fundtracker.model.GainLossColorMode

/**
 * This default applies only when no FundTrackerTheme provides a value: red for gains and green for
 * losses, as in RED_UP_GREEN_DOWN. Because the local is static, a change in the provided value
 * recomposes the whole provided subtree, not just the readers.
 */
val LocalGainLossColors = staticCompositionLocalOf {
    GainLossColors(positive = FundTrackerColors.GainRed, negative = FundTrackerColors.LossGreen)
}

val LocalAppThemeMode = staticCompositionLocalOf { AppThemeMode.DAY }

private val DayColors = lightColors(
    primary            = FundTrackerColors.Primary,
    primaryVariant     = FundTrackerColors.PrimaryDark,
    secondary          = FundTrackerColors.Secondary,
    background         = FundTrackerColors.SurfaceLight,
    surface            = FundTrackerColors.SurfaceCardLight,
    error              = FundTrackerColors.Accent,
    onPrimary          = Color.White,
    onSecondary        = Color.White,
    onBackground       = FundTrackerColors.TextPrimary,
    onSurface          = FundTrackerColors.TextPrimary
)

/**
 * darkColors sets isLight to false, and toMaterial3 relies on that flag to choose the dark
 * Material 3 base scheme.
 */
private val NightColors = darkColors(
    primary            = FundTrackerColors.PrimaryLight,
    primaryVariant     = FundTrackerColors.Primary,
    secondary          = FundTrackerColors.Secondary,
    background         = FundTrackerColors.SurfaceDark,
    surface            = FundTrackerColors.SurfaceCardDark,
    error              = Color(0xFFFB7185),
    onPrimary          = Color.White,
    onSecondary        = Color.White,
    onBackground       = FundTrackerColors.TextOnDark,
    onSurface          = FundTrackerColors.TextOnDark
)

// Stealth: muted grey palette
private val StealthColors = lightColors(
    primary            = Color(0xFF56616D),
    primaryVariant     = Color(0xFF3F4852),
    secondary          = Color(0xFF6B7280),
    background         = Color(0xFFF3F4F6),
    surface            = Color(0xFFFFFFFF),
    error              = Color(0xFF8B5E5E),
    onPrimary          = Color.White,
    onSecondary        = Color.White,
    onBackground       = Color(0xFF374151),
    onSurface          = Color(0xFF374151)
)

@Composable
fun FundTrackerTheme(
    mode: AppThemeMode,
    gainLossMode: GainLossColorMode,
    content: @Composable () -> Unit
) {
    // The when expression has no else branch, so a new AppThemeMode value will not compile until a
    // palette is chosen for it here.
    val colorScheme = when (mode) {
        AppThemeMode.DAY     -> DayColors
        AppThemeMode.NIGHT   -> NightColors
        AppThemeMode.STEALTH -> StealthColors
    }
    val gainLossColors = gainLossColors(mode, gainLossMode)
    CompositionLocalProvider(
        LocalAppThemeMode provides mode,
        LocalGainLossColors provides gainLossColors
    ) {
        MaterialTheme(colors = colorScheme) {
            // The Material 3 parts (cards, the bottom bar, dialogs) read colorScheme: they get the same palette.
            androidx.compose.material3.MaterialTheme(colorScheme = colorScheme.toMaterial3(), content = content)
        }
    }
}

/**
 * Only these nine roles are copied over the library's default light or dark scheme. Every other
 * Material 3 role, such as containers, tertiary, outline and onError, keeps the default value.
 */
private fun Colors.toMaterial3(): ColorScheme = (if (isLight) lightColorScheme() else darkColorScheme()).copy(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    onSecondary = onSecondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    error = error
)

/** Returns the appropriate color for a gain/loss value (positive or negative). */
@Composable
fun gainLossColor(value: Double): Color {
    val colors = LocalGainLossColors.current
    // Zero counts as a gain, so a 0.0 change gets the positive colour. NaN fails the comparison
    // and gets the negative colour.
    return if (value >= 0) colors.positive else colors.negative
}

@Composable
fun gainLossColor(positive: Boolean): Color {
    val colors = LocalGainLossColors.current
    return if (positive) colors.positive else colors.negative
}

/**
 * Scales the existing alpha instead of replacing it: a colour at alpha 0.5 with fraction 0.4 ends
 * at 0.2.
 */
fun Color.withAlphaFraction(fraction: Float): Color =
    this.copy(alpha = this.alpha * fraction)

/**
 * Stealth is checked before colorMode, so the user's colour mode has no effect in stealth. Only
 * the stealth branch sets neutral; the other branches leave it as Color.Unspecified.
 */
private fun gainLossColors(themeMode: AppThemeMode, colorMode: GainLossColorMode): GainLossColors {
    // Stealth always renders monotone
    if (themeMode == AppThemeMode.STEALTH) {
        return GainLossColors(
            positive = Color(0xFF5F6B76),
            negative = Color(0xFF747B84),
            neutral  = Color(0xFF8A929C)
        )
    }
    return when (colorMode) {
        // RED_UP_GREEN_DOWN shows rises in red and falls in green. GREEN_UP_RED_DOWN reverses
        // this, using the same two colour values.
        GainLossColorMode.RED_UP_GREEN_DOWN ->
            GainLossColors(positive = FundTrackerColors.GainRed, negative = FundTrackerColors.LossGreen)
        GainLossColorMode.GREEN_UP_RED_DOWN ->
            GainLossColors(positive = FundTrackerColors.GainGreen, negative = FundTrackerColors.LossRed)
    }
}
