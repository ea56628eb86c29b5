/*
 * Holds the add-fund dialog's fixed texts as stored composable lambdas, one for each chip, field
 * label, placeholder and button. The strings are written as Unicode escapes, so the wording shows
 * only when rendered.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable lambdas used by AddFundDialog.
internal object AddFundDialogSlots {
  /**
   * Each lambda is held as a single instance, so the dialog reuses the same object instead of
   * creating a new one on every recomposition.
   */
  internal val amountModeLabel: @Composable () -> Unit = {
    Text("\u6309\u91d1\u989d")
  }
  internal val sharesModeLabel: @Composable () -> Unit = {
    Text("\u6309\u4efd\u989d")
  }
  /**
   * Labels and placeholders take no receiver, because OutlinedTextField's label and placeholder
   * slots are plain composable lambdas.
   */
  internal val amountLabel: @Composable () -> Unit = {
    Text("\u6301\u4ed3\u91d1\u989d (\u5143)")
  }
  internal val amountPlaceholder: @Composable () -> Unit = {
    Text("\u4f8b\uff1a10000")
  }
  internal val sharesLabel: @Composable () -> Unit = {
    Text("\u6301\u6709\u4efd\u989d")
  }
  internal val sharesPlaceholder: @Composable () -> Unit = {
    Text("\u4f8b\uff1a5000.00")
  }
  internal val costLabel: @Composable () -> Unit = {
    Text("\u6301\u4ed3\u6210\u672c\u4ef7\uff08\u51c0\u503c\uff09")
  }
  internal val costPlaceholder: @Composable () -> Unit = {
    Text("\u4f8b\uff1a1.2345")
  }
  /**
   * The RowScope receiver lets these three be passed as content to Row-based slots, such as button
   * bodies.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }
  internal val skipHoldingLabel: @Composable RowScope.() -> Unit = {
    Text("\u8df3\u8fc7\u6301\u4ed3")
  }
  /**
   * The dialog passes confirmLabel to the confirm button and puts the other two in the dismiss
   * row.
   */
  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text("\u786e\u8ba4\u6dfb\u52a0")
  }
}
