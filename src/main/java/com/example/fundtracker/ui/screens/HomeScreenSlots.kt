/*
 * Supplies small composable slot bodies for the home screen: button and dialog labels, a tiny
 * question-mark badge, a loading row, empty-state wrappers and a daily profit explanation block.
 * Functions with a RowScope or LazyItemScope receiver can only be called inside a row-based slot,
 * such as button content, or inside a lazy list item. Most labels are literals; only the fund code
 * example and placeholder come from string resources.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fundtracker.R

/**
 * The RowScope receiver goes unused here and only restricts callers to row-based slots such as
 * button content.
 */
@Composable
internal fun RowScope.cancelDeleteText() {
    Text("取消")
}

@Composable
internal fun questionMarkBox() {
    // The Box has no size or background of its own, so it wraps the 8sp glyph; any colored badge
    // behind the white text must come from the caller's container.
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = "?",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun RowScope.cancelSearchText() {
    Text("取消")
}

@Composable
internal fun RowScope.addLabel() {
    Text("添加")
}

@Composable
internal fun fundCodeExampleText() {
    Text(stringResource(R.string.fund_code_example))
}

@Composable
internal fun deleteFundText() {
    Text("删除基金")
}

/**
 * Delegates to EmptyState so it can be passed where a LazyItemScope slot is expected.
 */
@Composable
internal fun LazyItemScope.emptyStateContent() {
    EmptyState()
}

@Composable
internal fun dailyProfitNoteText() {
    Text("当日收益说明")
}

@Composable
internal fun fundCodePlaceholderText() {
    Text(stringResource(R.string.fund_code_placeholder))
}

@Composable
internal fun RowScope.gotItText() {
    Text("知道了")
}

/**
 * Draws a centered loading spinner. The full-width box with 16dp padding gives it the
 * height of a list row.
 */
@Composable
internal fun LazyItemScope.loadingSection() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A 24dp spinner with a 2dp stroke stays small inside the padded row.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
        )
    }
}

@Composable
internal fun RowScope.closeText() {
    Text("关闭")
}

@Composable
internal fun RowScope.holdingAnalysisText() {
    // At 12sp with maxLines = 1, the label stays on one line in a narrow row, and any overflow is
    // clipped rather than wrapped.
    Text(
        "持仓分析",
        fontSize = 12.sp,
        maxLines = 1,
    )
}

@Composable
internal fun RowScope.doneText() {
    Text("完成")
}

@Composable
internal fun RowScope.deleteText() {
    // The error color marks this label as the destructive action.
    Text(
        "删除",
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
internal fun LazyItemScope.filterEmptyContent() {
    FilterEmptyState()
}

@Composable
internal fun profitExplanationSection() {
    // Each rule is its own Text, spaced 6dp apart and left-aligned, so the order of the lines
    // below is the reading order.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("当日收益表示今天确认、今天更新或今天估算出的收益。")
        Text("净值日期是今天：显示确认收益，不加标记。")
        Text("滞：净值日期不是今天，但 App 今天刷新时发现净值日期从旧日期更新到了新日期的滞后确认收益，比如T+2基金。")
        Text("估：接口返回的盘中估算，仅在开启盘中估算且基金类型允许时显示。")
        // Continues the estimate rule from the line above, so the two lines must stay adjacent.
        Text("或者为未获取到估值时，App 根据指数、重仓股票和资产配置做的粗略推算，仅作参考。")
        Text("无符合条件的数据时显示 -。")
        Text("总资产当日收益为当前筛选基金的汇总；若包含估算收益，则标记估。")
    }
}
