/*
 * Supplies small composables for scaffold slots: back-arrow icons and a snackbar host whose
 * snackbars get fixed padding. The arrow is auto-mirrored, so it flips in right-to-left layouts.
 * buildNavBackIcon writes its content description as plain text, while the other three share one
 * escaped string.
 */
package com.example.fundtracker.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun buildPrimaryBackIcon() {
    // The primary, secondary and tertiary back icons repeat this exact call, so changing one leaves
    // the others different.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u6769\u65bf\u6d16")
}

@Composable
fun buildSnackbarHost(hostState: SnackbarHostState) {
    // Always fills the slot with buildPaddedSnackbar, using the SnackbarData SnackbarHost supplies.
    SnackbarHost(hostState) { buildPaddedSnackbar(it) }
}

@Composable
fun buildSecondaryBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u6769\u65bf\u6d16")
}

@Composable
fun buildPaddedSnackbar(data: SnackbarData) {
    // The padding comes before the snackbar's own surface, keeping it 12.dp from the sides and
    // 4.dp from neighbours vertically.
    Snackbar(data, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
}

@Composable
fun buildNavBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}

@Composable
fun buildTertiaryBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u6769\u65bf\u6d16")
}
