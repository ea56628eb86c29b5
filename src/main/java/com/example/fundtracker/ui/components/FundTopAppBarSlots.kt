package com.example.fundtracker.ui.components

import androidx.compose.runtime.Composable

// Static composable lambdas used by FundTopAppBar.
internal object `ComposableSingletons$FundTopAppBarKt` {
  // Intentionally renders nothing.
  internal val `lambda$_1690773781`: @Composable () -> Unit = {}
}
