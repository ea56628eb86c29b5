/*
 * Shows a news feed whose list, loading flag and filter state all come from FundViewModel.
 * NewsScreen requests a refresh when it first appears, shows each entry of model.visibleNews() as
 * a NewsListItem card, and sends pull-to-refresh, the important-only toggle and category chip taps
 * back to the model. Those model changes then alter what the screen reads on its next
 * recomposition. Tapping a card passes the item's url and source to the caller. A reselect counter
 * from the caller scrolls the list back to the top.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.model.NewsItem
import com.example.fundtracker.ui.theme.FundTrackerColors

// 资讯单条项
@Composable
private fun NewsListItem(item: NewsItem, onNewsClick: () -> Unit) {
    // The click handler is on the Card's modifier, so a tap anywhere on the card, including the
    // tags, fires onNewsClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onNewsClick),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = MaterialTheme.colors.surface,
        elevation = 0.dp
    ) {
        // Every colour inside the card body comes from FundTrackerColors. Only the card background
        // uses MaterialTheme.colors.surface.
        val colors = FundTrackerColors
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
        ) {
            // 第一行：分类、重要标签、时间
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 分类标签
                Box(
                    modifier = Modifier
                        .background(colors.PrimaryContainer, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // ifBlank falls back to "财经" when category is empty or only whitespace, so the
                    // tag never shows as an empty pill.
                    Text(
                        text = item.category.ifBlank { "财经" },
                        color = colors.Primary,
                        fontSize = 10.sp,
                        style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.SemiBold)
                    )
                }

                // 重要标签
                if (item.important) {
                    // The spacer sits inside the if, so the 6dp gap only appears together with the
                    // important tag.
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .background(colors.AccentContainer, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "重要",
                            color = colors.Accent,
                            fontSize = 10.sp,
                            style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                }

                // 右侧时间（占据剩余空间）
                Spacer(modifier = Modifier.weight(1f))
                // timeText is shown exactly as stored on the item. This composable does no time
                // formatting.
                Text(
                    text = item.timeText,
                    color = colors.TextTertiary,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.caption
                )
            }

            // 标题
            Spacer(modifier = Modifier.height(6.dp))
            // Titles longer than two lines are cut off using Text's default overflow handling.
            Text(
                text = item.title,
                color = colors.TextPrimary,
                lineHeight = 20.sp,
                maxLines = 2,
                style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold)
            )

            // 来源
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same source string is also passed to onNewsClick when the card is tapped.
                Text(
                    text = item.source,
                    color = colors.TextTertiary,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.caption
                )
            }
        }
    }
}

// 资讯列表页
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NewsScreen(
    model: FundViewModel,
    contentPadding: PaddingValues = PaddingValues(),
    reselectTick: Int = 0,
    onNewsClick: (String, String) -> Unit = { _, _ -> }
) {
    // visibleNews() is called again on every recomposition. The filter buttons below only call
    // into the model, so any filtering must already be applied in what this returns.
    val news = model.visibleNews()
    // This one flag drives three things: the pull state's refreshing value, the indicator and the
    // loading placeholder.
    val loading = model.newsLoading.value
    val listState = rememberLazyListState()
    // A pull gesture calls refreshNews(true), while the first-appearance effect calls
    // refreshNews() with no argument.
    val pullState = rememberPullRefreshState(refreshing = loading, onRefresh = { model.refreshNews(true) })

    // With a Unit key, this runs once when NewsScreen enters composition. It does not run again on
    // recomposition, only if the screen leaves and comes back.
    LaunchedEffect(Unit) { model.refreshNews() }
    // Keyed on reselectTick, so the effect restarts every time the counter changes. The > 0 check
    // skips the first run with the default 0. Example: tick 0 means no scroll, and each later
    // change such as 1 then 2 scrolls to item 0 again.
    LaunchedEffect(reselectTick) {
        if (reselectTick > 0) listState.animateScrollToItem(0)
    }

    // pullRefresh is on the outer Box, so the pull gesture also works over the header and the
    // filter chips.
    Box(
        modifier = Modifier
            .padding(contentPadding)
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
            .pullRefresh(pullState)
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The expanded flag is local remembered state and resets when the screen leaves
            // composition. Chip selections live in the model, so they survive collapsing the
            // panel.
            var filtersExpanded by remember { mutableStateOf(false) }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "资讯",
                    style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.Bold)
                )
                Row {
                    // Both the label and its colour read newsOnlyImportant, so the button updates
                    // after toggleNewsImportant changes that value.
                    TextButton(onClick = { model.toggleNewsImportant() }) {
                        Text(
                            text = if (model.newsOnlyImportant.value) "重要✓" else "只看重要",
                            color = if (model.newsOnlyImportant.value) MaterialTheme.colors.primary else Color.Unspecified,
                            style = MaterialTheme.typography.body2
                        )
                    }
                    TextButton(onClick = { filtersExpanded = !filtersExpanded }) {
                        Text(
                            text = if (filtersExpanded) "收起筛选" else "分类筛选",
                            style = MaterialTheme.typography.body2
                        )
                    }
                }
            }

            if (filtersExpanded) {
                // There are 20 fixed labels, matched against model.newsCategoryFilters by exact
                // string comparison.
                val categoryOptions = listOf(
                    "要闻", "头条", "宏观", "数据", "股市", "全球", "产业",
                    "公司", "消费", "国际", "地缘", "科技", "汽车", "医药",
                    "黄金", "金市", "研报", "日报", "公告", "北向"
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                ) {
                    // chunked(5) turns the 20 labels into 4 rows of 5. Each chip takes weight(1f),
                    // so chips in a row share its width equally, and a shorter last row would get
                    // wider chips.
                    categoryOptions.chunked(5).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            rowItems.forEach { cat ->
                                val selected = model.newsCategoryFilters.value.contains(cat)
                                val chipColor = if (selected) MaterialTheme.colors.primary
                                else MaterialTheme.colors.surface
                                val textColor = if (selected) MaterialTheme.colors.onPrimary
                                else MaterialTheme.colors.onSurface
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .background(chipColor, RoundedCornerShape(8.dp))
                                        .clickable { model.toggleNewsCategory(cat) }
                                        .padding(vertical = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = cat,
                                        color = textColor,
                                        fontSize = 13.sp,
                                        style = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.SemiBold)
                                    )
                                }
                            }
                        }
                        // This spacer follows every row, including the last, so the panel ends
                        // with 6dp of space plus the column's 8dp bottom padding.
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }

            // The list fills whatever space is left below the header and the optional filter
            // panel.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The loading placeholder appears only when nothing is listed yet. During a pull
                // refresh with items already showing, the list stays and only the indicator shows
                // progress. The empty branch also covers filters that leave no items.
                if (loading && news.isEmpty()) {
                    // loadingNewsContent and emptyNewsContent receive the LazyItemScope receiver
                    // as this.
                    item { loadingNewsContent(this) }
                } else if (news.isEmpty()) {
                    item { emptyNewsContent(this) }
                } else {
                    // Keying by id keeps each row's identity across refreshes and filter changes.
                    // Ids must be unique within the list, because LazyColumn throws on duplicate
                    // keys.
                    items(news, key = { it.id }) { item ->
                        NewsListItem(
                            item = item,
                            onNewsClick = { onNewsClick(item.url, item.source) }
                        )
                    }
                }
            }
        }

        // The indicator is drawn after the Column inside the same Box, so it sits above the
        // content at the top centre.
        PullRefreshIndicator(
            refreshing = loading,
            state = pullState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}
