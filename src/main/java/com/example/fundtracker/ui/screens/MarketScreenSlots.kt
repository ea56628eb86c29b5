/*
 * Holds small fixed composables for the market screen: icons for the done, move-down, move-up,
 * clear-search and delete actions, each with a Chinese content description, plus a centred
 * loading-spinner row and an empty-data message built for lazy-list items. None of them holds or
 * reads state, so every call draws the same thing and the caller only decides where it goes.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable()
internal fun doneIcon() {
    // The string argument is the content description that screen readers announce in place of the
    // image.
    Icon(Icons.Filled.Check, "完成")
}

@androidx.compose.runtime.Composable()
internal fun placeholderScopeContent(scope: RowScope) {
}

@androidx.compose.runtime.Composable()
internal fun moveDownIcon() {
    // Arrow icons are fixed at 15dp, unlike the other icons here, which get no size modifier.
    Icon(Icons.Filled.ArrowDownward, "下移", androidx.compose.ui.Modifier.size(15.dp))
}

@androidx.compose.runtime.Composable()
internal fun moveUpIcon() {
    // Same 15dp size as the down arrow so the pair lines up.
    Icon(Icons.Filled.ArrowUpward, "上移", androidx.compose.ui.Modifier.size(15.dp))
}

@androidx.compose.runtime.Composable()
internal fun clearSearchIcon() {
    // The description names the clear-search action for accessibility services.
    Icon(Icons.Filled.Clear, "清空搜索")
}

@androidx.compose.runtime.Composable()
internal fun loadingRowContent(itemScope: LazyItemScope) {
    // Full-width row with 8dp vertical padding; the spinner is centred both ways.
    androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // A 22dp indicator with a 2dp stroke keeps the spinner small enough to sit inside an
        // ordinary list row.
        androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

@androidx.compose.runtime.Composable()
internal fun noDataContent(itemScope: LazyItemScope) {
    // 32dp padding on every side around centred gray text keeps the empty message off the edges.
    androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(32.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
        // The gray colour is set explicitly, so this message does not take the theme's content
        // colour.
        androidx.compose.material3.Text(text = "暂无数据", color = androidx.compose.ui.graphics.Color.Gray)
    }
}

@androidx.compose.runtime.Composable()
internal fun deleteIcon() {
    // Like the done and clear icons, this one relies on the Icon default size.
    Icon(Icons.Filled.Delete, "删除")
}
