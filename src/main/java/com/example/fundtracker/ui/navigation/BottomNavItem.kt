/*
 * Defines the fixed set of bottom-bar destinations. Each object pairs a navigation route string
 * with a filled icon, an outlined icon and a string resource for its label, and the bar shows the
 * filled icon only for the currently selected route.
 */
package com.example.fundtracker.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.fundtracker.R

/**
 * Sealed, so the four objects below are the only tabs; the bar picks the selected one by plain
 * string equality between route and the current destination's route.
 */
sealed class BottomNavItem(
    val route: String,
    val filledIcon: ImageVector,
    val outlinedIcon: ImageVector,
    @StringRes val titleResId: Int
) {
    object Home : BottomNavItem("home", Icons.Filled.Home, Icons.Outlined.Home, R.string.bottom_nav_home)
    object Market : BottomNavItem("market", Icons.Filled.TrendingUp, Icons.Outlined.TrendingUp, R.string.bottom_nav_market)
    object News : BottomNavItem("news", Icons.Filled.Newspaper, Icons.Outlined.Newspaper, R.string.bottom_nav_news)
    object Settings : BottomNavItem("settings", Icons.Filled.Settings, Icons.Outlined.Settings, R.string.bottom_nav_settings)
}
