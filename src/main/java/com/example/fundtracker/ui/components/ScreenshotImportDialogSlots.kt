/*
 * Stores the screenshot import dialog's button labels and a text-field decoration box as
 * composable lambdas. The labels take a RowScope receiver to serve as button content. The
 * decoration box takes the inner text field as its only argument, which is the shape
 * BasicTextField's decorationBox parameter expects.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

// Static composable lambdas used by ScreenshotImportDialog.
internal object ScreenshotImportDialogSlots {
  /**
   * These labels set no style, so they use whatever text style the button provides.
   */
  internal val selectAllLabel: @Composable RowScope.() -> Unit = {
    Text("\u5168\u9009")
  }
  internal val deselectAllLabel: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88\u5168\u9009")
  }
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }
  /**
   * This label uses a 12.sp font, while the other button labels here keep the default text size.
   */
  internal val importRowLabel: @Composable RowScope.() -> Unit = {
    Text("\u5bfc\u5165", fontSize = 12.sp)
  }

  // Wraps the given content in a full-width box.
  internal val compactFieldDecorationBox: @Composable (@Composable () -> Unit) -> Unit = { content ->
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
      // The box spans the full width and aligns content to CenterStart. The content is centered
      // vertically and stays at the start edge whatever its own width.
      content()
    }
  }
}
