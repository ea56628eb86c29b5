package com.example.fundtracker.ui.components

import androidx.compose.runtime.Composable

// Static composable lambdas used by FundTopAppBar.
internal object FundTopAppBarSlots {
  // Intentionally renders nothing.
  internal val noNavigationIcon: @Composable () -> Unit = {}
}
