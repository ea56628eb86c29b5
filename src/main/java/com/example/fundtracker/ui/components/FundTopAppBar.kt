/*
 * Draws the shared top app bar with Material 3's TopAppBar, but takes its colours from the
 * Material 2 theme: the surface colour behind, and onSurface for the title and icon. Callers pass
 * a title and, if they want one, a navigation-icon slot; by default that slot draws nothing.
 */
package com.example.fundtracker.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.material.MaterialTheme as Material2Theme

/**
 * The shell's top bar: a one-line title and, on pushed pages, a back button. TopAppBar's default
 * window insets keep it below the status bar, because MainActivity draws edge to edge. The colours
 * come from the app theme (Material 2) so the bar follows day, night and stealth mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FundTopAppBar(
    title: String,
    navigationIcon: @Composable () -> Unit = FundTopAppBarSlots.noNavigationIcon
) {
    // The bar only places and tints the navigationIcon it is given and adds no click handling, so
    // the back action must come with the passed composable.
    TopAppBar(
        title = {
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        navigationIcon = navigationIcon,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Material2Theme.colors.surface,
            titleContentColor = Material2Theme.colors.onSurface,
            navigationIconContentColor = Material2Theme.colors.onSurface
        )
    )
}
