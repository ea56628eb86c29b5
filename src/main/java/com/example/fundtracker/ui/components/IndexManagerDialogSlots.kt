/*
 * Keeps the index manager dialog's fixed pieces as stored composable lambdas: section headings and
 * an empty-list note for the lazy list, two field labels, button contents, and the icons for
 * moving, deleting and adding indices. The receiver type shows where each fits: LazyItemScope for
 * list items, RowScope for button bodies, and none for field labels and icon-button contents.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Static composable lambdas used by IndexManagerDialog.
internal object IndexManagerDialogSlots {
  /**
   * The LazyItemScope receiver means these are item bodies for a lazy list, not standalone
   * composables.
   */
  internal val enabledSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("\u663e\u793a\u6307\u6570")
  }
  /**
   * The order is spacer, divider, spacer, then the heading. The two 12.dp gaps sit evenly around
   * the divider to separate this section from the one above.
   */
  internal val presetsSectionHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Spacer(Modifier.height(12.dp))
    SectionTitle("\u6dfb\u52a0\u5e38\u7528\u6307\u6570")
  }
  /**
   * This is shown as a single list item. It has vertical padding only, so its start edge lines up
   * with the other items.
   */
  internal val noPresetsText: @Composable LazyItemScope.() -> Unit = {
    Text(
      "\u6682\u65e0\u53ef\u6dfb\u52a0\u9879",
      modifier = Modifier.padding(vertical = 8.dp),
      color = Color.Gray,
      style = MaterialTheme.typography.bodySmall
    )
  }
  /**
   * Field labels take no receiver, which matches a text field's label slot.
   */
  internal val secIdLabel: @Composable () -> Unit = {
    Text("secid / \u4ee3\u7801")
  }
  internal val nameLabel: @Composable () -> Unit = {
    Text("\u540d\u79f0")
  }
  /**
   * The icon and label sit side by side in the row. The 6.dp start padding on the text is the only
   * gap between them.
   */
  internal val addCustomIndexContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, "\u6dfb\u52a0", Modifier.size(18.dp))
    Text("\u6dfb\u52a0\u6307\u6570", Modifier.padding(start = 6.dp))
  }
  /**
   * The RowScope receiver lets this and closeLabel be passed straight to a TextButton as its
   * content.
   */
  internal val hideHintLabel: @Composable RowScope.() -> Unit = {
    Text("\u9000\u51fa\u6392\u5e8f")
  }
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("\u5b8c\u6210")
  }
  /**
   * Each arrow icon has its own content description, so a screen reader announces the move buttons
   * separately.
   */
  internal val moveUpIcon: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowUp, "\u4e0a\u79fb")
  }
  /**
   * Move up and move down differ only in arrow direction and description, so their buttons look
   * alike when placed side by side.
   */
  internal val moveDownIcon: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowDown, "\u4e0b\u79fb")
  }
  /**
   * This icon uses the theme's error color, while the arrow icons above keep the default tint.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "\u5220\u9664", tint = MaterialTheme.colorScheme.error)
  }
  /**
   * Unlike addCustomIndexContent, this icon has no size modifier and no text beside it, so it
   * takes the icon's default size.
   */
  internal val addPresetIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "\u6dfb\u52a0")
  }
}
