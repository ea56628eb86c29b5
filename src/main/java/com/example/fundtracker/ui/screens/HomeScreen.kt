/*
 * Builds the home list from the view model's visible funds plus a local copy of the custom order
 * that drags rewrite. Nothing here writes that local order back to the model. HomeScreen holds the
 * screen-only state: manage mode, the selection, the code being dragged and the dialog flags. It
 * hands the shared MutableStates to the fund item builder and to the plain helpers below, which
 * read and write them directly. currentLocalOrder guards every use of the local order and falls
 * back to the screen's order whenever the two hold different codes. Dialogs are drawn after the
 * list and are driven by flags set from inside it.
 */
package com.example.fundtracker.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.HomeFundMetric
import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.FundSortOption
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.ui.components.AddFundDialog
import com.example.fundtracker.ui.components.IndexBoard
import com.example.fundtracker.ui.components.IndexManagerDialog
import com.example.fundtracker.ui.theme.FundTrackerColors
import com.example.fundtracker.ui.theme.gainLossColor
import java.util.Locale

/**
 * 首页：股市行情看板、资产汇总、类型筛选与排序、基金列表，以及右下角搜索按钮打开的添加基金对话框。
 * 自定义排序下长按基金卡片拖动排序，原地松手进入管理模式；其他排序下长按直接进入管理模式。
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HomeScreen(
    navController: NavController,
    model: FundViewModel,
    contentPadding: PaddingValues = PaddingValues(),
    reselectTick: Int = 0,
    showFundSearchDialog: Boolean = false,
    onShowFundSearchDialogChange: (Boolean) -> Unit = {}
) {
    // Read on every composition, and every derived list below is rebuilt from it, so they stay in
    // step with the model's filter and sort.
    val visibleFunds = model.visibleFunds()
    val visibleCodes = visibleFunds.map { it.code }
    val hideAmounts = model.homeAmountsHidden.value
    val allowIntradayEstimate = model.fundEstimationEnabled.value
    val isCustomSort = model.selectedFundSort.value == FundSortOption.CUSTOM
    val loading = model.loading.value
    val listState = rememberLazyListState()
    // The spinner follows model.loading rather than the gesture, so it shows for any load the
    // model runs; a pull only calls refreshAll.
    val pullState = rememberPullRefreshState(refreshing = loading, onRefresh = model::refreshAll)

    // These states live only in this composition. The MutableState objects themselves are passed
    // to the fund item and the helpers, so their writes recompose this screen.
    val isManageMode = remember { mutableStateOf(false) }
    val selectedFundCodes = remember { mutableStateOf(emptySet<String>()) }
    val activeDraggingFundCode = remember { mutableStateOf<String?>(null) }
    // Seeded once with the first visible codes; the effect below keeps it in step after that.
    val localCustomOrder = remember { mutableStateOf(visibleCodes) }
    var indicesExpanded by remember { mutableStateOf(false) }
    var showIndexManager by remember { mutableStateOf(false) }
    var showDailyProfitNote by remember { mutableStateOf(false) }
    var showHoldingAnalysis by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // The local order follows the model's whenever the shown funds or their order change there; a
    // drag only moves the local order until it ends.
    LaunchedEffect(visibleCodes) { localCustomOrder.value = visibleCodes }
    // This reruns only when reselectTick changes; 0 is the first composition and does not scroll.
    LaunchedEffect(reselectTick) {
        if (reselectTick > 0) listState.animateScrollToItem(0)
    }
    // Picking a suggestion (or a code that matches one) opens the add dialog in place of the search.
    LaunchedEffect(model.showAddDialog.value) {
        if (model.showAddDialog.value) onShowFundSearchDialogChange(false)
    }

    val byCode = visibleFunds.associateBy { it.code }
    // In custom sort the list follows the local order, so a drag moves cards at once, and
    // mapNotNull drops any code with no visible fund. Other sorts show the model's order and
    // ignore the local one.
    val displayFunds = if (isCustomSort) {
        currentLocalOrder(visibleCodes, localCustomOrder).mapNotNull { byCode[it] }
    } else {
        visibleFunds
    }
    // The codes in screen order, used for moves and for pinning the order when manage mode starts.
    val displayFundCodes = displayFunds.map { it.code }
    val density = LocalDensity.current
    // Gesture distances in pixels for the current density. At density 2.0 a step is 128 px, the
    // move threshold 64 px and the intent threshold 16 px.
    val dragStepPx = with(density) { 64.dp.toPx() }
    val dragThresholdPx = dragStepPx / 2
    val dragIntentThresholdPx = with(density) { 8.dp.toPx() }
    // Rebuilt on every composition, so items compose with the current lists and thresholds
    // together with the shared states.
    val fundItem = HomeScreenFundItem(
        displayFunds, model, hideAmounts, allowIntradayEstimate, isCustomSort, dragIntentThresholdPx,
        dragStepPx, displayFundCodes, dragThresholdPx, navController, isManageMode, selectedFundCodes,
        activeDraggingFundCode, localCustomOrder
    )

    // pullRefresh on the Box lets the pull start anywhere over the list, and the indicator is
    // drawn on top at the top centre.
    Box(
        modifier = Modifier
            .padding(contentPadding)
            .fillMaxSize()
            .pullRefresh(pullState)
    ) {
        // The 96 dp bottom padding lets the last card scroll that far above the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            state = listState,
            contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item {
                // Tapping an index opens the web route. Uri.encode turns the whole detail URL,
                // slashes included, into one route segment so the navigation path is not split.
                IndexBoard(
                    list = model.visibleHomeIndices(),
                    isExpanded = indicesExpanded,
                    onToggleExpand = { indicesExpanded = !indicesExpanded },
                    onManageIndices = { showIndexManager = true },
                    onIndexClick = { index ->
                        navController.navigate("index_web/${Uri.encode(ApiCatalog.indexDetailPageUrl(index.secid))}")
                    }
                )
            }
            item {
                // The card receives the filtered funds for its daily figure, but its totals come
                // from the model and do not follow the filter.
                PortfolioSummaryCard(
                    model = model,
                    visibleFunds = visibleFunds,
                    allowIntradayEstimate = allowIntradayEstimate,
                    onShowDailyProfitNote = { showDailyProfitNote = true },
                    onShowHoldingAnalysis = { showHoldingAnalysis = true }
                )
            }
            item {
                // In manage mode this bar replaces the filter and sort controls, so neither can be
                // changed while funds are selected. Done leaves the mode and clears the selection.
                if (isManageMode.value) {
                    ManageModeBar(
                        selectedCount = selectedFundCodes.value.size,
                        onDelete = { showDeleteConfirm = true },
                        onDone = {
                            isManageMode.value = false
                            selectedFundCodes.value = emptySet()
                        }
                    )
                } else {
                    FundFilterSortBar(model)
                }
            }
            when {
                // The order of cases matters. While loading with nothing visible, the loading item
                // wins even if there are no funds at all. An empty model then shows the first-use
                // state, and a non-empty model with an empty filter shows the filter hint.
                visibleFunds.isEmpty() && loading -> item { loadingSection() }
                model.funds.isEmpty() -> item { emptyStateContent() }
                visibleFunds.isEmpty() -> item { filterEmptyContent() }
                else -> items(
                    count = displayFunds.size,
                    key = HomeScreenItemsKeyAdapter({ (it as FundEntry).code }, displayFunds),
                    contentType = HomeScreenItemsContentTypeAdapter(HomeScreenItemsNullContentType, displayFunds)
                ) { index -> fundItem(this, index) }
            }
        }

        // Drawn after the list so it sits above the cards.
        PullRefreshIndicator(
            refreshing = loading,
            state = pullState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }

    // At most one of the two dialogs is drawn, and add takes priority over search. The add
    // dialog's fields are read from and written to model states.
    if (model.showAddDialog.value) {
        AddFundDialog(
            fundCode = model.pendingFundCode.value,
            fundName = model.pendingFundName.value,
            inputMode = model.holdingInputMode.value,
            amountInput = model.holdingAmountInput.value,
            sharesInput = model.holdingSharesInput.value,
            costInput = model.holdingCostInput.value,
            onInputModeChange = { model.holdingInputMode.value = it },
            onAmountChange = { model.holdingAmountInput.value = it },
            onSharesChange = { model.holdingSharesInput.value = it },
            onCostChange = { model.holdingCostInput.value = it },
            onConfirm = model::confirmAddFund,
            onSkipHolding = model::addPendingFundWithoutHolding,
            onDismiss = { model.showAddDialog.value = false }
        )
    } else if (showFundSearchDialog) {
        // Closing search only reports false to the caller, who owns showFundSearchDialog.
        FundSearchDialog(model, onDismiss = { onShowFundSearchDialogChange(false) })
    }

    if (showIndexManager) {
        // Reorder, delete and add go straight to the model; closing only clears the local flag.
        IndexManagerDialog(
            indexConfigs = model.indexConfigs,
            hiddenPresets = model.availableIndexCandidates(),
            onReorderIndices = model::updateEnabledIndexOrder,
            onDeleteIndex = model::deleteIndexConfig,
            onAddIndex = model::addIndexConfig,
            onDismiss = { showIndexManager = false }
        )
    }

    // Opened from the label with the question mark on the summary card.
    if (showDailyProfitNote) {
        AlertDialog(
            onDismissRequest = { showDailyProfitNote = false },
            title = { dailyProfitNoteText() },
            text = { profitExplanationSection() },
            confirmButton = { TextButton(onClick = { showDailyProfitNote = false }) { gotItText() } }
        )
    }

    if (showHoldingAnalysis) {
        // Amounts are masked if either the screen-wide or the summary-only hide flag is on, the
        // same rule the summary card uses.
        HoldingAnalysisDialog(model, hidden = hideAmounts || model.homeSummaryAmountsHidden.value) {
            showHoldingAnalysis = false
        }
    }

    if (showDeleteConfirm) {
        // The selection is read at composition, so the count in the text and the codes deleted are
        // the same set. Confirming also leaves manage mode and clears the selection.
        val codes = selectedFundCodes.value
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { deleteFundText() },
            text = { Text("确定删除选中的 ${codes.size} 只基金吗？") },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteFunds(codes)
                    showDeleteConfirm = false
                    isManageMode.value = false
                    selectedFundCodes.value = emptySet()
                }) { deleteText() }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { cancelDeleteText() } }
        )
    }
}

/** 空列表：还没有添加任何基金。 */
@Composable
internal fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("还没有添加基金", style = MaterialTheme.typography.titleMedium)
        Text("点击右下角的搜索按钮，按代码、名称或拼音添加", color = FundTrackerColors.TextSecondary, fontSize = 13.sp)
    }
}

/** 筛选后为空：有基金，但不属于所选类型。 */
@Composable
internal fun FilterEmptyState() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("当前筛选下没有基金", style = MaterialTheme.typography.titleMedium)
        Text("可选择“全部”查看所有基金", color = FundTrackerColors.TextSecondary, fontSize = 13.sp)
    }
}

/**
 * Enters manage mode with [fundCode] selected, and pins the local order to the order on screen so
 * the list holds still while funds are selected.
 */
internal fun enterManageModeFor(
    displayFundCodes: List<String>,
    isManageModeState: MutableState<Boolean>,
    localCustomOrderState: MutableState<List<String>>,
    selectedFundCodesState: MutableState<Set<String>>,
    fundCode: String
) {
    localCustomOrderState.value = displayFundCodes
    // The selection is replaced, not added to, so entering again from another card starts with
    // just that card.
    selectedFundCodesState.value = setOf(fundCode)
    isManageModeState.value = true
}

/** Moves [fundCode] one slot in [direction] (±1) in the local order; outside custom sort it does nothing. */
internal fun moveLocalCustomFund(
    isCustomSort: Boolean,
    displayFundCodes: List<String>,
    localCustomOrderState: MutableState<List<String>>,
    fundCode: String,
    direction: Int
) {
    // The result is written back to the state that the next call reads, so repeated calls keep
    // moving the fund. Moving C by -1 twice in [A, B, C] gives [A, C, B] and then [C, A, B].
    if (!isCustomSort) return
    localCustomOrderState.value =
        reorderedVisibleFundCodes(isCustomSort, displayFundCodes, localCustomOrderState, fundCode, direction)
}

/**
 * The local order with [fundCode] moved by [direction], clamped to the list ends; direction 0, an
 * unknown code or another sort give the local order unchanged. Nothing is stored.
 */
internal fun reorderedVisibleFundCodes(
    isCustomSort: Boolean,
    displayFundCodes: List<String>,
    localCustomOrderState: MutableState<List<String>>,
    fundCode: String,
    direction: Int
): List<String> {
    val order = currentLocalOrder(displayFundCodes, localCustomOrderState)
    // indexOf runs on the resolved order, so a code that is not in it gives -1 and the order comes
    // back unchanged.
    val from = order.indexOf(fundCode)
    if (!isCustomSort || direction == 0 || from < 0) return order
    // Example: in [A, B, C], moving A by +1 gives from 0, to 1 and the list [B, A, C]. Moving C by
    // +1 clamps to 2, which equals from, and returns the same list.
    val to = (from + direction).coerceIn(0, order.lastIndex)
    if (to == from) return order
    // removeAt runs first, so to indexes the shortened list. Moving A by +2 in [A, B, C] gives [B,
    // C, A].
    return order.toMutableList().apply { add(to, removeAt(from)) }
}

/**
 * The local order while it holds exactly the funds on screen, else the screen's order. A drag's
 * callbacks keep the codes they started with, so the moves made so far live only in the local order.
 */
private fun currentLocalOrder(displayFundCodes: List<String>, localCustomOrderState: MutableState<List<String>>): List<String> {
    val local = localCustomOrderState.value
    // Both size and set must match. [A, B] against [A, B, C] fails on size, and [A, A] against [A,
    // B] fails on the set. A reordered [B, A] against [A, B] passes, and the local order is used.
    return if (local.size == displayFundCodes.size && local.toSet() == displayFundCodes.toSet()) local else displayFundCodes
}

/**
 * Summary card with totals from the model and a daily figure from the funds passed in. Either hide
 * flag masks it, and its eye button flips only the summary-only flag.
 */
@Composable
private fun PortfolioSummaryCard(
    model: FundViewModel,
    visibleFunds: List<FundEntry>,
    allowIntradayEstimate: Boolean,
    onShowDailyProfitNote: () -> Unit,
    onShowHoldingAnalysis: () -> Unit
) {
    val hidden = model.homeAmountsHidden.value || model.homeSummaryAmountsHidden.value
    val totalValue = model.totalValue.value
    val totalCost = model.totalCost.value
    val totalProfit = model.totalProfit.value
    // 当日收益：当前筛选基金的汇总，只计入有收益数据的基金；含估算收益时标记“估”。
    val dailyMetrics = visibleFunds
        .map { fund -> (model.holdings.find { it.fundCode == fund.code } ?: FundHolding(fund.code)).getDailyMetric(fund, allowIntradayEstimate) }
        .filter { it.hasProfitData }
    // Funds without profit data are already filtered out; a null profit on a kept metric counts as
    // 0.
    val dailyProfit = dailyMetrics.sumOf { it.profit ?: 0.0 }
    // Cases are tried in order: hiding wins, then no data gives a dash, then a single estimated
    // fund marks the whole sum. For example, +12.50 and -3.00 with one estimate give "+9.50 估".
    val dailyText = when {
        hidden -> "****"
        dailyMetrics.isEmpty() -> "-"
        dailyMetrics.any { it.isEstimate } -> "${formatSigned(dailyProfit)} 估"
        else -> formatSigned(dailyProfit)
    }

    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("总资产", color = FundTrackerColors.TextSecondary, fontSize = 13.sp)
                // When the screen-wide flag is on, the card stays masked whatever this button
                // does.
                IconButton(onClick = model::toggleHomeSummaryAmountsHidden, modifier = Modifier.size(28.dp)) {
                    Icon(
                        imageVector = if (hidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (hidden) "显示总资产" else "隐藏总资产",
                        modifier = Modifier.size(16.dp),
                        tint = FundTrackerColors.TextTertiary
                    )
                }
                Spacer(Modifier.weight(1f))
                OutlinedButton(
                    onClick = onShowHoldingAnalysis,
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp)
                ) { holdingAnalysisText() }
            }
            Text(
                if (hidden) "****" else "¥${formatAmount(totalValue)}",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                SummaryMetric("持仓成本", if (hidden) "****" else "¥${formatAmount(totalCost)}", MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
                // There is no rate when cost is zero or below, which also avoids dividing by zero.
                // Cost 1000 with profit 50 gives " (+5.00%)".
                val rate = if (totalCost > 0) " (${formatSigned(totalProfit / totalCost * 100)}%)" else ""
                SummaryMetric(
                    "持有收益",
                    if (hidden) "****" else formatSigned(totalProfit) + rate,
                    if (hidden) Color.Gray else gainLossColor(totalProfit),
                    Modifier.weight(1.3f)
                )
                // The label row opens the daily-profit explanation. The value is grey when hidden
                // or with no data, and otherwise coloured by its sign.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.clickable(onClick = onShowDailyProfitNote),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("当日收益", color = FundTrackerColors.TextSecondary, fontSize = 12.sp)
                        Box(
                            modifier = Modifier
                                .padding(start = 3.dp)
                                .size(12.dp)
                                .background(FundTrackerColors.TextTertiary, CircleShape)
                        ) { questionMarkBox() }
                    }
                    Text(
                        dailyText,
                        color = if (hidden || dailyMetrics.isEmpty()) Color.Gray else gainLossColor(dailyProfit),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun SummaryMetric(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, color = FundTrackerColors.TextSecondary, fontSize = 12.sp)
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** 类型筛选（多选，“全部”清空筛选）与排序方式、升降序。 */
@Composable
private fun FundFilterSortBar(model: FundViewModel) {
    val filters = model.selectedFundFilters.value
    val sort = model.selectedFundSort.value
    var sortMenuOpen by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // ALL is never stored in the set. It shows as selected when the set is empty, and
            // tapping it clears the set.
            FundTypeFilter.values().forEach { filter ->
                val selected = if (filter == FundTypeFilter.ALL) filters.isEmpty() else filter in filters
                FilterChip(
                    selected = selected,
                    onClick = {
                        model.setSelectedFundFilters(
                            when {
                                // Example: with {X} selected, tapping X gives the empty set and
                                // ALL becomes the selected chip; tapping Y instead gives {X, Y}.
                                filter == FundTypeFilter.ALL -> emptySet()
                                selected -> filters - filter
                                else -> filters + filter
                            }
                        )
                    },
                    label = { Text(filter.label, fontSize = 12.sp) }
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("排序", color = FundTrackerColors.TextSecondary, fontSize = 12.sp)
            Box {
                TextButton(onClick = { sortMenuOpen = true }) { Text(sort.label, fontSize = 13.sp) }
                // Picking an option sets the sort in the model and closes the menu; the button
                // label shows the model's current sort.
                DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                    FundSortOption.values().forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label) },
                            onClick = {
                                model.setSelectedFundSort(option)
                                sortMenuOpen = false
                            }
                        )
                    }
                }
            }
            // 自定义排序没有方向。
            if (sort != FundSortOption.CUSTOM) {
                val ascending = model.selectedFundSortAscending.value
                // Writes the negation of the value read at composition.
                TextButton(onClick = { model.setSelectedFundSortAscending(!ascending) }) {
                    Text(if (ascending) "升序 ↑" else "降序 ↓", fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun ManageModeBar(selectedCount: Int, onDelete: () -> Unit, onDone: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("已选 $selectedCount 只", fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Delete is disabled with nothing selected, so the confirm dialog never opens for zero
        // funds.
        TextButton(onClick = onDelete, enabled = selectedCount > 0) { Text("删除所选") }
        TextButton(onClick = onDone) { doneText() }
    }
}

/**
 * 搜索基金：输入代码、名称或拼音后出现建议，点选建议或按“添加”打开持仓对话框。
 */
@Composable
private fun FundSearchDialog(model: FundViewModel, onDismiss: () -> Unit) {
    // The item builder receives this same list, with selectSuggestion as the click action for a
    // suggestion.
    val suggestions = model.suggestions
    val suggestionItem = SuggestionItemContent(suggestions, model::selectSuggestion)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加基金") },
        text = {
            Column {
                // The field keeps the raw text, but suggestions are searched with it trimmed. The
                // Add button passes the untrimmed text to prepareAddFund and is disabled while the
                // model is loading.
                OutlinedTextField(
                    value = model.inputCode.value,
                    onValueChange = {
                        model.inputCode.value = it
                        model.updateSuggestions(it.trim())
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { fundCodePlaceholderText() },
                    supportingText = { fundCodeExampleText() },
                    singleLine = true
                )
                if (model.suggestionsLoading.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (suggestions.isNotEmpty()) {
                    // Capped at 280 dp so a long suggestion list scrolls inside the dialog; items
                    // are keyed by fund code.
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                        items(
                            count = suggestions.size,
                            key = LazyItemKeyAt({ (it as FundSearchResult).code }, suggestions),
                            contentType = ItemContentTypeAt(NullItemContentType, suggestions),
                        ) { index -> suggestionItem(this, index) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { model.prepareAddFund(model.inputCode.value) }, enabled = !model.loading.value) { addLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelSearchText() } }
    )
}

/** 持仓分析：按类型的持仓分布，以及当日和持有收益贡献最大的基金。 */
@Composable
private fun HoldingAnalysisDialog(model: FundViewModel, hidden: Boolean, onDismiss: () -> Unit) {
    // Slices hold only positive values, so total is above zero whenever slices is non-empty and
    // the percentages below never divide by zero.
    val slices = holdingDistribution(model.funds, model.holdings)
    val total = slices.sumOf { it.value }
    val metrics = model.getHomeSummaryMetrics()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("持仓分析") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (slices.isEmpty()) {
                    Text("暂无持仓数据", color = FundTrackerColors.TextSecondary)
                } else {
                    Text("持仓分布", fontWeight = FontWeight.Medium)
                    // Each segment's weight is its value, so widths are proportional: 3000 and
                    // 1000 give a 3:1 bar.
                    Row(modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
                        slices.forEach { slice ->
                            Box(Modifier.weight(slice.value.toFloat()).fillMaxHeight().background(slice.color))
                        }
                    }
                    slices.forEach { slice ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).background(slice.color, CircleShape))
                            Text(slice.label, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp).weight(1f))
                            // The percentage always shows, and hiding drops only the amount. For
                            // example, 3000 of 4000 shows "75.00%" or "75.00%  ¥3000.00".
                            Text(
                                "${formatAmount(slice.value / total * 100)}%" + if (hidden) "" else "  ¥${formatAmount(slice.value)}",
                                fontSize = 13.sp
                            )
                        }
                    }
                }
                MetricSection("今日盈利", metrics.todayGains, hidden)
                MetricSection("今日亏损", metrics.todayLosses, hidden)
                MetricSection("持有盈利", metrics.holdingGains, hidden)
                MetricSection("持有亏损", metrics.holdingLosses, hidden)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { closeText() } }
    )
}

@Composable
private fun MetricSection(title: String, items: List<HomeFundMetric>, hidden: Boolean) {
    // An empty list draws nothing, not even its title.
    if (items.isEmpty()) return
    Text(title, fontWeight = FontWeight.Medium)
    items.forEach { metric ->
        val color = gainLossColor(metric.value)
        Column {
            Row {
                Text(metric.name, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                // Hiding masks the number, but the colour still shows its sign.
                Text(if (hidden) "****" else formatSigned(metric.value), color = color, fontSize = 13.sp)
            }
            // Bar width is the metric's percent clamped to 2%–100%, so even the smallest entry
            // keeps a visible sliver.
            Box(
                Modifier
                    .fillMaxWidth(metric.percent.coerceIn(0.02f, 1f))
                    .height(4.dp)
                    .background(color.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
            )
        }
    }
}

/** Holding value per fund type, largest first; funds without a value are left out. */
private fun holdingDistribution(funds: List<FundEntry>, holdings: List<FundHolding>): List<HoldingDistributionSlice> {
    // Colours are assigned by the type's ordinal modulo six, so types six apart share a colour.
    val palette = listOf(
        FundTrackerColors.Primary, FundTrackerColors.Secondary, FundTrackerColors.Accent,
        Color(0xFFF59E0B), Color(0xFF0EA5E9), FundTrackerColors.TextTertiary
    )
    // find takes the first holding with the fund's code. A fund without one counts as 0 and, like
    // zero or negative values, is left out before grouping by classified type.
    return funds
        .mapNotNull { fund ->
            val value = holdings.find { it.fundCode == fund.code }?.currentValue ?: 0.0
            if (value > 0) FundDatabase.classifyFund(fund) to value else null
        }
        .groupBy({ it.first }, { it.second })
        .map { (type, values) -> HoldingDistributionSlice(type.label, values.sum(), palette[type.ordinal % palette.size]) }
        .sortedByDescending { it.value }
}

/**
 * The fixed Locale.CHINA keeps the output independent of the device locale, always with two
 * decimals.
 */
private fun formatAmount(value: Double): String = String.format(Locale.CHINA, "%.2f", value)

/**
 * Non-negative values get "+", and negatives keep the minus from formatting, so -3 gives "-3.00"
 * and 0 gives "+0.00".
 */
private fun formatSigned(value: Double): String = (if (value >= 0) "+" else "") + formatAmount(value)
