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
fun buildPrimaryLabel() {
    // The primary, secondary and tertiary labels repeat this exact call, so changing one leaves
    // the others different.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u6769\u65bf\u6d16")
}

@Composable
fun buildContentSlot(scope: SnackbarHostState) {
    // Always fills the slot with buildPaddedDivider, using the SnackbarData SnackbarHost supplies.
    SnackbarHost(scope) { buildPaddedDivider(it) }
}

@Composable
fun buildSecondaryLabel() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u6769\u65bf\u6d16")
}

@Composable
fun buildPaddedDivider(scope: SnackbarData) {
    Snackbar(scope, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
}

@Composable
fun buildNavLabel() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}

@Composable
fun buildTertiaryLabel() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u6769\u65bf\u6d16")
}
