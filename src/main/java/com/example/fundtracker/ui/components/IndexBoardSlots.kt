/*
 * Holds two fixed composable slot lambdas, a tinted settings icon and a text placeholder; as
 * object-level vals, each is built once and reused.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.fundtracker.ui.theme.FundTrackerColors

// Static composable lambdas used by IndexBoard.
internal object IndexBoardSlots {
  /**
   * Settings icon at 18dp in the tertiary text color; the second argument is the content
   * description read by accessibility services.
   */
  internal val manageIndicesIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Settings,
      "\u7ba1\u7406\u6307\u6570",
      Modifier.size(18.dp),
      tint = FundTrackerColors.TextTertiary
    )
  }
  /**
   * Static bodySmall text padded 16dp on every side; it reads no state, so it always renders the
   * same.
   */
  internal val loadingPlaceholder: @Composable () -> Unit = {
    Text(
      "\u6b63\u5728\u83b7\u53d6\u6307\u6570\u6570\u636e...",
      modifier = Modifier.padding(16.dp),
      color = FundTrackerColors.TextTertiary,
      style = MaterialTheme.typography.bodySmall
    )
  }
}
