/*
 * Stacks the home screen's round action buttons in a centred column with 12 dp gaps. Every click
 * goes straight to the caller's callbacks. The buttons keep no state, so amountsHidden must come
 * from the caller for the icon to flip.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Home's floating buttons: the privacy toggle, shown only when the settings enable it, above the
 * fund search button. The toggle's icon shows the current state and its description the action.
 */
@Composable
fun HomeFloatingActions(
    showPrivacyButton: Boolean,
    amountsHidden: Boolean,
    onShowFundSearchDialog: () -> Unit,
    onToggleAmountsHidden: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // When showPrivacyButton is false, the column holds the search button alone.
        if (showPrivacyButton) {
            // At 44 dp, with surface background and primary content colour, the toggle is drawn
            // smaller and lighter than the default search button below it.
            FloatingActionButton(
                onClick = onToggleAmountsHidden,
                modifier = Modifier.size(44.dp),
                backgroundColor = MaterialTheme.colors.surface,
                contentColor = MaterialTheme.colors.primary
            ) {
                Icon(
                    imageVector = if (amountsHidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (amountsHidden) "显示金额" else "隐藏金额"
                )
            }
        }
        // Search always shows and only reports the click; opening the dialog is up to the caller.
        FloatingActionButton(onClick = onShowFundSearchDialog) {
            Icon(imageVector = Icons.Filled.Search, contentDescription = "搜索基金")
        }
    }
}
