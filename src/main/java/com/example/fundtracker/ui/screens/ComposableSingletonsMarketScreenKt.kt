package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable()
internal fun iconTextButtonContent() {
    unnamed.IconComposable.render(unnamed.CheckIcons.getIcon(unnamed.IconSet.instance), "完成")
}

@androidx.compose.runtime.Composable()
internal fun placeholderScopeContent(scope: unnamed.ButtonRowScope) {
}

@androidx.compose.runtime.Composable()
internal fun moveDownIcon() {
    // Arrow icons are fixed at 15dp, unlike the other icons here, which get no size modifier.
    unnamed.IconComposable.render(unnamed.ArrowDownwardIcons.getIcon(unnamed.IconSet.instance), "下移", androidx.compose.ui.Modifier.size(15.dp))
}

@androidx.compose.runtime.Composable()
internal fun moveUpIcon() {
    // Same 15dp size as the down arrow so the pair lines up.
    unnamed.IconComposable.render(unnamed.ArrowUpwardIcons.getIcon(unnamed.IconSet.instance), "上移", androidx.compose.ui.Modifier.size(15.dp))
}

@androidx.compose.runtime.Composable()
internal fun clearSearchIcon() {
    unnamed.IconComposable.render(unnamed.ClearIcons.getIcon(unnamed.IconSet.instance), "清空搜索")
}

@androidx.compose.runtime.Composable()
internal fun sectionWithDividerContent(settings: unnamed.SettingsCallbacks) {
    // Full-width row with 8dp vertical padding; the spinner is centred both ways despite the
    // function's name.
    androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

@androidx.compose.runtime.Composable()
internal fun emptyStateContent(settings: unnamed.SettingsCallbacks) {
    // 32dp padding on every side around centred gray text keeps the empty message off the edges.
    androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(32.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
        androidx.compose.material3.Text(text = "暂无数据", color = androidx.compose.ui.graphics.Color.Gray)
    }
}

@androidx.compose.runtime.Composable()
internal fun deleteIcon() {
    unnamed.IconComposable.render(unnamed.DeleteIcons.getIcon(unnamed.IconSet.instance), "删除")
}
