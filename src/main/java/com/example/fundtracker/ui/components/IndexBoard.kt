/*
 * Renders a market-index section: a header row, then either a card of index tiles or, for an empty
 * list, a placeholder card. The header toggles expansion on tap and calls onManageIndices on long
 * press or through its manage button. IndexBoard keeps no state of its own: the caller owns the
 * expanded flag, passes it in as isExpanded and flips it in onToggleExpand. Tile width is computed
 * once from the measured width, so the expanded grid and the collapsed strip use identical tiles.
 * Each tile is an IndexCard, which picks one colour from LocalGainLossColors according to
 * IndexData.isPositive.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.ui.theme.FundTrackerColors
import com.example.fundtracker.ui.theme.LocalGainLossColors

/**
 * 股市行情板块：标题行 + 指数卡片。展开时按每行 4 个卡片的网格显示全部指数，收起时以横向滚动的单行显示。
 *
 * @param list 指数数据列表（为空时显示占位内容）
 * @param modifier 外部传入的 modifier
 * @param isExpanded 当前是否展开全部指数
 * @param onToggleExpand 展开/收起回调
 * @param onManageIndices 点击管理按钮、长按标题行或卡片时进入关注指数管理
 * @param onIndexClick 点击某个指数卡片的回调
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IndexBoard(
    list: List<IndexData>,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false,
    onToggleExpand: () -> Unit,
    onManageIndices: () -> Unit = {},
    onIndexClick: (IndexData) -> Unit = {}
) {
    // The caller's modifier goes on this outer Column, so sizing and padding from outside apply to
    // the header and the body together.
    Column(modifier = modifier) {
        // 标题行：股市行情 + 管理入口 + 展开/收起按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = onManageIndices,
                    onClick = onToggleExpand
                )
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title has no click handler of its own, so a tap on it falls through to the whole
            // row's tap and long-press handlers.
            Text(
                "股市行情",
                color = FundTrackerColors.TextPrimary,
                style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold)
            )
            // A weighted spacer takes all leftover width, which pushes both icon buttons against
            // the right edge.
            Spacer(Modifier.weight(1f))
            // The button's content lambda comes from IndexBoardSlots rather than being built
            // inline; tapping it reaches the same onManageIndices as a long press on the header.
            IconButton(
                onClick = onManageIndices,
                modifier = Modifier.size(32.dp),
                content = IndexBoardSlots.manageIndicesIcon
            )

            // 展开/收起按钮
            IconButton(
                onClick = onToggleExpand,
                modifier = Modifier.size(32.dp)
            ) {
                // Both the arrow and its content description follow isExpanded, so an expanded
                // board shows an up arrow meaning collapse, and a collapsed board shows a down
                // arrow.
                Icon(
                    imageVector = if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = if (isExpanded) "收起指数" else "展开全部指数",
                    modifier = Modifier.size(20.dp),
                    tint = FundTrackerColors.TextTertiary
                )
            }
        }

        // 指数列表：卡片宽度按每行 4 个均分可用宽度
        if (list.isNotEmpty()) {
            // The tile card is only composed when there is at least one index, so the grid and
            // strip code below never sees an empty list.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                backgroundColor = MaterialTheme.colors.surface,
                elevation = 0.dp
            ) {
                // BoxWithConstraints exposes maxWidth, which is the card width minus this 6dp
                // padding; the tile width is derived from it.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(6.dp)) {
                    val columns = 4
                    val gap = 4.dp
                    // Four tiles plus three 4dp gaps fill the width exactly; with maxWidth 344dp,
                    // cardWidth is (344 − 12) / 4 = 83dp, and 4 × 83 + 12 = 344.
                    val cardWidth = (maxWidth - gap * (columns - 1)) / columns

                    // 卡片高度
                    val cardHeight = 80.dp

                    // Expanded shows every index in wrapped rows; collapsed shows one horizontally
                    // scrolling row of the same tiles.
                    if (isExpanded) {
                        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                            // chunked splits the list into rows of at most four; for example, 10
                            // indices give rows of 4, 4 and 2.
                            for (rowItems in list.chunked(columns)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(gap)
                                ) {
                                    for (item in rowItems) {
                                        IndexCard(
                                            data = item,
                                            modifier = Modifier.width(cardWidth).height(cardHeight),
                                            onClick = { onIndexClick(item) },
                                            onLongClick = onManageIndices
                                        )
                                    }
                                    // Fill remaining spots so columns stay equal
                                    val missing = columns - rowItems.size
                                    // Only the last row can be short; a row of 2 gets two spacers
                                    // of cardWidth, so it spans the full four-column width. For a
                                    // full row, missing is 0 and repeat adds nothing.
                                    repeat(missing) {
                                        Spacer(modifier = Modifier.width(cardWidth))
                                    }
                                }
                            }
                        }
                    } else {
                        // Because the tiles keep cardWidth, about four are visible at once; any
                        // further tiles are reached by scrolling sideways.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(gap)
                        ) {
                            // Each tile's click lambda captures its own item, so onIndexClick
                            // receives the tapped index. A long press on any tile opens
                            // management.
                            items(list) { item ->
                                IndexCard(
                                    data = item,
                                    modifier = Modifier.width(cardWidth).height(cardHeight),
                                    onClick = { onIndexClick(item) },
                                    onLongClick = onManageIndices
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // An empty list shows IndexBoardSlots.loadingPlaceholder inside a card with the same
            // shape, colour and elevation as the tile card.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                backgroundColor = MaterialTheme.colors.surface,
                elevation = 0.dp,
                content = IndexBoardSlots.loadingPlaceholder
            )
        }
    }
}

/**
 * 单个指数涨跌卡片（仅使用文字）：左侧为涨跌色条，右侧纵向显示名称、涨跌幅(百分比)、点位与状态
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun IndexCard(
    data: IndexData,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {}
) {
    // Reading the CompositionLocal here means the tiles recompose whenever a different gain/loss
    // palette is provided.
    val gainLossColors = LocalGainLossColors.current
    val isPositive = data.isPositive
    // One colour drives both the side bar and the change-percent text; any index where
    // isPositive is false gets the negative colour.
    val bg = if (isPositive) gainLossColors.positive else gainLossColors.negative

    // combinedClickable covers the whole tile: a tap calls onClick and a long press calls
    // onLongClick.
    Card(
        modifier = modifier
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            ),
        shape = RoundedCornerShape(10.dp),
        backgroundColor = Color.Unspecified,
        elevation = 0.dp
    ) {
        // IntrinsicSize.Min makes the row as tall as the text column, so the colour bar's
        // fillMaxHeight matches the text height instead of being unbounded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // 左侧涨跌色条
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(bg, RoundedCornerShape(topStart = 10.dp, bottomStart = 10.dp))
            )
            // weight(1f) gives the text column all the width left after the 3dp bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 5.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.Center
            ) {
                // The name is limited to one line, so a long name cannot push the other lines out
                // of the fixed 80dp tile.
                Text(
                    text = data.name,
                    color = FundTrackerColors.TextPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = MaterialTheme.typography.body2
                )
                Spacer(modifier = Modifier.height(2.dp))
                // changePercent is shown exactly as provided, already formatted; only its colour
                // is computed here, from isPositive.
                Text(
                    text = data.changePercent,
                    color = bg,
                    fontSize = 16.sp,
                    maxLines = 1,
                    style = MaterialTheme.typography.subtitle2.copy(fontWeight = FontWeight.SemiBold)
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The value string is shown as given, in the secondary colour, so it stays
                    // visually below the coloured percentage.
                    Text(
                        text = data.value,
                        color = FundTrackerColors.TextSecondary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        style = MaterialTheme.typography.caption
                    )
                }
                // 状态不为空时显示
                if (data.status.isNotBlank()) {
                    // isNotBlank also hides a status that contains only whitespace, so such tiles
                    // end after the value line.
                    Text(
                        text = data.status,
                        color = FundTrackerColors.TextSecondary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        style = MaterialTheme.typography.caption
                    )
                }
            }
        }
    }
}
