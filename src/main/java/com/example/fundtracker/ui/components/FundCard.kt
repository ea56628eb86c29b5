/*
 * Renders one fund row as a Material card, in either a full layout with a header and a holdings
 * row or a compact layout with a name cell and three metric columns, plus an optional selection
 * checkbox and drag handle. FundCard finds the holding that matches the entry's code, builds the
 * click and drag modifiers, and hands content to FundCardBody, which switches to the compact path
 * when asked. The caller owns the drag offset, the dragging flag and the selection flag, which
 * arrive as parameters, and changes go back out through callbacks; the only local state is the
 * name-overflow flag in the compact name cell. Private helpers at the end snap near-zero numbers
 * to zero and choose gain or loss colours from a numeric value or from a text's leading sign.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.ui.theme.FundTrackerColors
import com.example.fundtracker.ui.theme.LocalGainLossColors
import java.util.Locale

/**
 * Card for one fund entry. Reordering can start in two ways: a long press anywhere on the card
 * when cardDragEnabled is set, or a long press on the trailing handle when showDragHandle is set.
 * Both report only vertical deltas through the same callbacks, and the caller is expected to feed
 * the accumulated distance back as dragOffset.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FundCard(
    entry: FundEntry,
    holdings: List<FundHolding>,
    modifier: Modifier = Modifier,
    hideAmounts: Boolean = false,
    compact: Boolean = false,
    showEstimate: Boolean = false,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    showDragHandle: Boolean = false,
    isDragging: Boolean = false,
    dragOffset: Float = 0f,
    cardDragEnabled: Boolean = false,
    onSelectedChange: (Boolean) -> Unit = {},
    dragHandleModifier: Modifier = Modifier,
    onDragHandleLongPress: () -> Unit = {},
    onDragHandleDrag: (Float) -> Unit = {},
    onDragHandleDragEnd: () -> Unit = {},
    onDragHandleDragCancel: () -> Unit = {},
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {}
) {
    // Takes the first holding whose fundCode equals the entry code, or null when none matches; a
    // null holding hides the full layout's holdings row and turns the compact amounts into "--".
    val holding = holdings.find { it.fundCode == entry.code }
    val colors = LocalGainLossColors.current
    // The pointerInput keys include the code and the flag, so the gesture detector restarts when a
    // recycled card shows a different fund. Each drag change is consumed, so an enclosing scroll
    // container does not also act on the same movement.
    val cardDragModifier = if (cardDragEnabled) {
        Modifier.pointerInput(entry.code, cardDragEnabled) {
            detectDragGesturesAfterLongPress(
                onDragStart = { onDragHandleLongPress() },
                onDragEnd = {
                    onDragHandleDragEnd()
                },
                onDragCancel = {
                    onDragHandleDragCancel()
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    onDragHandleDrag(dragAmount.y)
                }
            )
        }
    } else {
        Modifier
    }
    // Dragging wins over compact, so a compact card that is being dragged still gets 8dp.
    val cardElevation = when {
        isDragging -> 8.dp
        compact -> 1.dp
        else -> 2.dp
    }
    // While whole-card dragging is on, a plain clickable is used and the long press is left to the
    // drag detector, so onLongClick and tap-to-toggle selection are not wired in that mode.
    // Otherwise, in selectionMode a tap flips the selected flag instead of calling onClick.
    val cardClickModifier = if (cardDragEnabled) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier.combinedClickable(
            onLongClick = onLongClick,
            onClick = {
                if (selectionMode) {
                    onSelectedChange(!selected)
                } else {
                    onClick()
                }
            }
        )
    }
    val containerColor = if (isDragging) FundTrackerColors.PrimaryContainer else MaterialTheme.colorScheme.surface

    Card(
        modifier = modifier
            .fillMaxWidth()
            // Shifts the card vertically by the current drag offset without affecting its measured size.
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) {
                    // dragOffset is truncated to whole pixels, so 12.7 places the card 12px lower
                    // and -3.9 places it 3px higher.
                    placeable.place(0, dragOffset.toInt())
                }
            }
            .scale(if (isDragging) 1.015f else 1f)
            .then(cardClickModifier)
            .then(cardDragModifier)
            .padding(vertical = if (compact) 2.dp else 4.dp),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = containerColor,
        elevation = cardElevation
    ) {
        // The extra Row is only built when a checkbox or handle has to sit beside the body;
        // otherwise the body fills the card directly.
        if (selectionMode || showDragHandle) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (selectionMode) {
                    androidx.compose.material3.Checkbox(
                        checked = selected,
                        onCheckedChange = { onSelectedChange(it) },
                        modifier = Modifier.padding(start = 2.dp).size(36.dp)
                    )
                }
                // The body takes all width left over after the fixed-size checkbox and handle.
                Box(modifier = Modifier.weight(1f)) {
                    FundCardBody(entry, holding, hideAmounts, compact, showEstimate)
                }
                if (showDragHandle) {
                    // pointerInput comes before the inner padding and size, so the touch target is
                    // the full 48x44dp while the icon draws at 24dp. This detector is keyed only
                    // on the code and works whatever cardDragEnabled is set to.
                    Icon(
                        imageVector = Icons.Default.DragHandle,
                        contentDescription = "拖动排序",
                        modifier = dragHandleModifier
                            .width(48.dp)
                            .height(44.dp)
                            .pointerInput(entry.code) {
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { onDragHandleLongPress() },
                                    onDragEnd = { onDragHandleDragEnd() },
                                    onDragCancel = { onDragHandleDragCancel() },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        onDragHandleDrag(dragAmount.y)
                                    }
                                )
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .size(24.dp),
                        tint = Color.Gray.copy(alpha = 0.75f)
                    )
                }
            }
        } else {
            FundCardBody(entry, holding, hideAmounts, compact, showEstimate)
        }
    }
}

/**
 * Compact cards are handed off whole and return early; the rest builds the full layout, a
 * name/change header and, when a position exists, a three-column holdings row.
 */
@Composable
private fun FundCardBody(
    entry: FundEntry,
    holding: FundHolding?,
    hideAmounts: Boolean,
    compact: Boolean,
    showEstimate: Boolean
) {
    if (compact) {
        CompactFundCardContent(entry, holding, hideAmounts, showEstimate)
        return
    }
    val colors = LocalGainLossColors.current
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to the code, in which case the code is shown on both
                // lines.
                val name = entry.name.ifBlank { entry.code }
                Text(
                    text = name,
                    fontSize = 14.sp,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = entry.code,
                    color = FundTrackerColors.TextSecondary,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                val displayAmt = entry.displayChange
                val hasEstimate = entry.hasRealtimeEstimate()
                // Label priority for the change text: with a realtime estimate and non-blank
                // change it gets the estimate prefix, e.g. "+1.23%" becomes "估算 +1.23%"; any other
                // non-blank change gets the daily-rate prefix; an empty change shows the
                // pre-market label when isPreMarket() is true, and "--" otherwise.
                val displayText = when {
                    hasEstimate && displayAmt.isNotBlank() -> "估算 $displayAmt"
                    displayAmt.isNotBlank() -> "日收益率 $displayAmt"
                    entry.isPreMarket() -> "盘前"
                    else -> "--"
                }
                // Colour follows the sign of the raw change text, not the prefixed label, so the
                // pre-market label and "--" render gray.
                val isPos = displayAmt.startsWith("+")
                val isNeg = displayAmt.startsWith("-")
                Text(
                    displayText,
                    color = when { isPos -> colors.positive; isNeg -> colors.negative; else -> Color.Gray },
                    fontSize = 14.sp,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                )
                // The quote time is used only alongside a realtime estimate; otherwise the NAV
                // date is shown with its prefix. When both are blank the second line is omitted
                // entirely.
                val timeOrDate = when {
                    entry.hasRealtimeEstimate() && entry.time.isNotBlank() -> entry.time
                    entry.navDate.isNotBlank() -> "净值 ${entry.navDate}"
                    else -> ""
                }
                if (timeOrDate.isNotBlank()) {
                    Text(
                        text = timeOrDate,
                        color = Color.Gray,
                        fontSize = 11.sp,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // A holding whose cost, shares and current value are all zero or negative counts as no
        // position, and the row is skipped.
        if (holding != null && (holding.cost > 0 || holding.shares > 0 || holding.currentValue > 0)) {
            // Without a positive total cost, the holding-profit column shows "--" in gray with no
            // rate line.
            val hasTotalCost = holding.totalCost > 0
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // "%.2f" has no grouping flag, so 1234.5 renders as "¥1234.50".
                MetricColumn(
                    "金额",
                    if (hideAmounts) "****" else "¥${String.format(Locale.CHINA, "%.2f", holding.currentValue)}",
                    MaterialTheme.colorScheme.onSurface,
                    Modifier.weight(1f)
                )
                MetricColumn(
                    "今日收益",
                    if (hideAmounts) "****" else holding.formatTodayProfit(),
                    if (hideAmounts) Color.Gray else if (holding.todayProfit >= 0) colors.positive else colors.negative,
                    Modifier.weight(1f)
                )
                MetricColumn(
                    "持有收益",
                    when {
                        hideAmounts -> "****"
                        hasTotalCost -> holding.formatTotalProfit()
                        else -> "--"
                    },
                    when {
                        hideAmounts || !hasTotalCost -> Color.Gray
                        holding.totalProfit >= 0 -> colors.positive
                        else -> colors.negative
                    },
                    Modifier.weight(1f),
                    subText = when {
                        !hasTotalCost -> ""
                        else -> holding.formatTotalProfitRate()
                    },
                    subColor = when {
                        !hasTotalCost -> Color.Gray
                        holding.totalProfitRate >= 0 -> colors.positive
                        else -> colors.negative
                    },
                    compact = true
                )
            }
        }
    }
}

/**
 * Compact row: a name cell, then confirmed value over confirmed day profit, holding profit over
 * its rate, and the daily metric's profit over its change. The daily metric may carry an estimate
 * badge depending on showEstimate.
 */
@Composable
private fun CompactFundCardContent(
    entry: FundEntry,
    holding: FundHolding?,
    hideAmounts: Boolean,
    showEstimate: Boolean
) {
    val colors = LocalGainLossColors.current
    // Same position test as the full layout, so both layouts agree on when a fund counts as held.
    val hasPosition = holding != null &&
        (holding.cost > 0 || holding.shares > 0 || holding.currentValue > 0)
    // Without a holding, the confirmed figures fall back to 0.0, while realDayProfit stays null
    // and later shows as "--".
    val realValue = holding?.getConfirmedValue(entry) ?: 0.0
    val realDayProfit = holding?.getConfirmedDayProfit(entry)
    val realUpdateShort = entry.confirmedUpdateCompactLabel
    val hasTotalCost = holding != null && holding.totalCost > 0
    val totalProfit = holding?.getConfirmedTotalProfit(entry) ?: 0.0
    val totalProfitRate = holding?.getConfirmedTotalProfitRate(entry) ?: 0.0
    // With no holding, a FundHolding built from the code alone stands in, so a daily metric can
    // still be produced for an unheld fund. Whether it carries profit or change is read from its
    // hasProfitData and hasChangeData flags.
    val dailyMetric = (holding ?: FundHolding(entry.code)).getDailyMetric(entry, showEstimate)
    val hasEstimateProfit = dailyMetric?.hasProfitData == true
    val hasTodayChange = dailyMetric?.hasChangeData == true

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 1.35 : 1 : 1 : 0.95 split the width left after the three 8dp gaps.
        CompactFundNameCell(entry, Modifier.weight(1.35f))

        val realValueText = when {
            hideAmounts -> "****"
            // A held fund whose confirmed value is zero or below still shows "--" rather than
            // "¥0.00".
            !hasPosition || realValue <= 0.0 -> "--"
            else -> "¥${String.format(Locale.CHINA, "%.2f", realValue)}"
        }
        val realDayProfitText = when {
            hideAmounts -> "****"
            realDayProfit == null -> "--"
            else -> formatSignedAmount(realDayProfit)
        }
        val realValueColor = if (hideAmounts) Color.Gray else MaterialTheme.colorScheme.onSurface
        CompactMetricColumn(
            value = realValueText,
            subText = realDayProfitText,
            valueColor = realValueColor,
            subColor = profitColor(
                value = realDayProfit,
                positiveColor = colors.positive,
                negativeColor = colors.negative,
                muted = hideAmounts
            ),
            modifier = Modifier.weight(1f),
            updateLabel = (if (realDayProfit == null || hideAmounts) null else realUpdateShort) ?: ""
        )

        CompactMetricColumn(
            value = if (hideAmounts) "****" else if (hasTotalCost) {
                formatSignedAmount(totalProfit)
            } else {
                "--"
            },
            subText = if (hasTotalCost) formatSignedPercent(totalProfitRate) else "--",
            valueColor = profitColor(
                value = totalProfit,
                positiveColor = colors.positive,
                negativeColor = colors.negative,
                muted = hideAmounts || !hasTotalCost
            ),
            subColor = profitColor(
                value = totalProfitRate,
                positiveColor = colors.positive,
                negativeColor = colors.negative,
                muted = !hasTotalCost
            ),
            modifier = Modifier.weight(1f)
        )

        val todayProfitText = when {
            hideAmounts -> "****"
            // A single "-" marks missing daily data here, unlike the "--" used in the other two
            // columns.
            !hasEstimateProfit -> "-"
            else -> formatSignedAmount(dailyMetric?.profit ?: 0.0)
        }
        // The !! holds because hasTodayChange is true only when dailyMetric is non-null.
        val todayRateText = if (hasTodayChange) dailyMetric!!.change else "-"
        CompactMetricColumn(
            value = todayProfitText,
            subText = todayRateText,
            valueColor = profitColor(
                value = dailyMetric?.profit,
                positiveColor = colors.positive,
                negativeColor = colors.negative,
                muted = hideAmounts || !hasEstimateProfit
            ),
            subColor = profitTextColor(
                text = dailyMetric?.change ?: "",
                positiveColor = colors.positive,
                negativeColor = colors.negative,
                muted = !hasTodayChange
            ),
            modifier = Modifier.weight(0.95f),
            estimateSymbol = dailyMetric?.sourceLabel?.takeIf { hasTodayChange }.orEmpty(),
            hideValueBadge = hideAmounts || !hasEstimateProfit
        )
    }
}

/**
 * Shows the display name above a subtitle made of the code and any classification tags, e.g. code
 * C with tags T1 and T2 gives "C · T1 · T2". When the name is truncated, it switches to a single
 * two-line text holding both.
 */
@Composable
private fun CompactFundNameCell(
    entry: FundEntry,
    modifier: Modifier = Modifier
) {
    val displayName = entry.name.ifBlank { entry.code }
    val tags = FundDatabase.classifyFundTags(entry)
        .map { it.label }
    val subtitle = buildString {
        append(entry.code)
        if (tags.isNotEmpty()) {
            append(" · ")
            append(tags.joinToString(" · "))
        }
    }
    // Keyed on name and code, so the overflow flag resets to false when the card shows a different
    // fund.
    var nameOverflowing by remember(displayName, entry.code) { mutableStateOf(false) }

    // The first pass always uses the single-line form. If onTextLayout reports overflow, the flag
    // flips and the next recomposition uses the two-line form, which has no onTextLayout, so it
    // stays until the keys change.
    Column(modifier = modifier) {
        // A truncated single-line name switches to a two-line layout with the code and tags inline.
        if (nameOverflowing && displayName != entry.code) {
            Text(
                text = buildAnnotatedString {
                    append(displayName)
                    append(" ")
                    withStyle(SpanStyle(color = FundTrackerColors.TextSecondary, fontWeight = FontWeight.Normal)) {
                        append(subtitle)
                    }
                },
                color = FundTrackerColors.TextPrimary,
                fontSize = 13.sp,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
        } else {
            Text(
                text = displayName,
                color = FundTrackerColors.TextPrimary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                onTextLayout = { nameOverflowing = it.hasVisualOverflow },
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
            // When the name fell back to the code, the subtitle is skipped so the code is not
            // repeated; the tags are then not shown either.
            if (displayName != entry.code) {
                Text(
                    text = subtitle,
                    color = FundTrackerColors.TextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Two right-aligned lines, each able to carry the badge. The top line's badge needs a non-blank
 * symbol and no hideValueBadge, while the bottom line's badge needs only a non-blank symbol.
 * updateLabel is attached only to the bottom line.
 */
@Composable
private fun CompactMetricColumn(
    value: String,
    subText: String,
    valueColor: Color,
    subColor: Color,
    modifier: Modifier = Modifier,
    estimateSymbol: String = "",
    hideValueBadge: Boolean = false,
    updateLabel: String = ""
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End
    ) {
        val showEstimateMark = estimateSymbol.isNotBlank() && !hideValueBadge
        ValueWithEstimateBadge(
            value = value,
            color = valueColor,
            showEstimateMark = showEstimateMark,
            estimateSymbol = estimateSymbol,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        ValueWithEstimateBadge(
            value = subText,
            color = subColor,
            showEstimateMark = estimateSymbol.isNotBlank(),
            estimateSymbol = estimateSymbol,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
            suffix = updateLabel,
            suffixColor = Color.Gray
        )
    }
}

/**
 * Title, main value and an optional third line. compact only switches alignment to the end edge,
 * and subColor defaults to mainColor.
 */
@Composable
private fun MetricColumn(
    title: String,
    mainText: String,
    mainColor: Color,
    modifier: Modifier = Modifier,
    subText: String = "",
    subColor: Color = mainColor,
    compact: Boolean = false
) {
    Column(
        modifier = modifier,
        horizontalAlignment = if (compact) Alignment.End else Alignment.Start
    ) {
        Text(title, color = Color.Gray, fontSize = 11.sp, style = MaterialTheme.typography.labelSmall)
        Text(
            mainText,
            color = mainColor,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
        )
        if (subText.isNotBlank()) {
            Text(subText, color = subColor, fontSize = 11.sp, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Lays out value, then the optional suffix with a leading space, then the optional badge, all
 * pushed to the end edge. Only the value is ellipsized.
 */
@Composable
private fun ValueWithEstimateBadge(
    value: String,
    color: Color,
    showEstimateMark: Boolean,
    estimateSymbol: String = "",
    fontSize: androidx.compose.ui.unit.TextUnit,
    fontWeight: FontWeight,
    suffix: String = "",
    suffixColor: Color = Color.Gray
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = value,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (suffix.isNotBlank()) {
            Text(
                text = " $suffix",
                color = suffixColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1
            )
        }
        if (showEstimateMark) {
            // The badge is a pill tinted with 12% of the primary colour, with the symbol drawn in
            // full primary.
            Box(
                modifier = Modifier
                    .padding(start = 2.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), CircleShape)
                    .padding(horizontal = 3.dp, vertical = 1.dp)
            ) {
                Text(
                    text = estimateSymbol,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Values within half a cent of zero snap to 0.0, so -0.004 prints "+0.00" rather than "-0.00".
 * Non-negative values get an explicit "+", and negatives keep the format's own minus: -1.234 gives
 * "-1.23", 2.5 gives "+2.50".
 */
private fun formatSignedAmount(value: Double): String {
    val normalized = if (Math.abs(value) < 0.005) 0.0 else value
    val sign = if (normalized >= 0) "+" else ""
    return "$sign${String.format(Locale.CHINA, "%.2f", normalized)}"
}

/**
 * Same snapping and sign rule, with the value printed as is followed by "%", so 3.456 gives
 * "+3.46%" and 0.05 gives "+0.05%".
 */
private fun formatSignedPercent(value: Double): String {
    val normalized = if (Math.abs(value) < 0.005) 0.0 else value
    val sign = if (normalized >= 0) "+" else ""
    return "$sign${String.format(Locale.CHINA, "%.2f%%", normalized)}"
}

/**
 * Muted or null maps to gray; zero counts as a gain, because the test is >= 0.
 */
private fun profitColor(
    value: Double?,
    positiveColor: Color,
    negativeColor: Color,
    muted: Boolean = false
): Color = when {
    muted || value == null -> Color.Gray
    value >= 0 -> positiveColor
    else -> negativeColor
}

/**
 * Text with no leading sign, such as "0.00%", is gray, as are blank text and "--".
 */
private fun profitTextColor(
    text: String,
    positiveColor: Color,
    negativeColor: Color,
    muted: Boolean = false
): Color = when {
    muted || text.isBlank() || text == "--" -> Color.Gray
    text.startsWith("+") -> positiveColor
    text.startsWith("-") -> negativeColor
    else -> Color.Gray
}
