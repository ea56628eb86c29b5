/*
 * Provides the two placeholder states of the news list: one while news is being fetched and one
 * when none is available. Both are full-width 360dp boxes with medium-weight bodyMedium text
 * centred inside. Each takes a LazyItemScope, so either can be passed as lazy-list item content.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable()
internal fun loadingNewsContent(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
    // Fixed 360dp height, the same as the empty state, so switching between them does not change
    // layout height.
    androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(360.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
        // Copying bodyMedium and changing only fontWeight keeps the theme's font size and line
        // height for this text.
        androidx.compose.material3.Text(text = "正在获取资讯...", color = androidx.compose.ui.graphics.Color.Gray, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium))
    }
}

@androidx.compose.runtime.Composable()
internal fun emptyNewsContent(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
    androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(360.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
        // No color given, unlike the loading text, so it takes the inherited default.
        androidx.compose.material3.Text(text = "暂无资讯", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium))
    }
}
