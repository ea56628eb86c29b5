/*
 * Builds a fund's detail page in Compose. It looks the fund and the user's holding up in the view
 * model, asks the view model once per fund code to load extra detail data, and stacks cards for
 * net value, holding profit, performance trend, portfolio holdings and an editable holding form.
 * The three form fields are filled from the holding and filled again whenever its value, shares or
 * cost change. Saving sends the raw field strings plus which of amount or shares was typed last.
 * The private helpers below parse and format the numbers shown, always with Locale.CHINA, and the
 * line chart maps points onto a canvas where a tap or drag selects the nearest point.
 */
package com.example.fundtracker.ui.screens

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.model.FundAssetDistribution
import com.example.fundtracker.model.FundDisplayCategory
import com.example.fundtracker.model.FundDisplayPolicy
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundPerformancePoint
import com.example.fundtracker.model.FundPerformanceRange
import com.example.fundtracker.model.FundPerformanceSeries
import com.example.fundtracker.model.FundPortfolioDetail
import com.example.fundtracker.model.FundTopStockHolding
import com.example.fundtracker.ui.components.FundCard
import com.example.fundtracker.ui.theme.LocalGainLossColors
import com.example.fundtracker.ui.theme.gainLossColor
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Entry composable for one fund. It reads the fund, holding and loading flag from the view model
 * on every recomposition, shows a not-found message with a back button when the code is unknown,
 * and otherwise lays out the cards top to bottom inside one vertically scrolling column.
 */
@Composable
fun FundDetailScreen(
    navController: NavController,
    viewModel: FundViewModel,
    fundCode: String,
    contentPadding: PaddingValues = PaddingValues()
) {
    val fund = viewModel.getFund(fundCode)
    val holding = viewModel.getHolding(fundCode)
    val loading = viewModel.loading.value

    // Keyed on fundCode so that moving to another fund starts with empty fields and does not carry
    // text over from the previous fund.
    var amountText by remember(fundCode) { mutableStateOf("") }
    var sharesText by remember(fundCode) { mutableStateOf("") }
    var costText by remember(fundCode) { mutableStateOf("") }
    // Which of the amount / shares fields was edited last
    var primaryInput by remember(fundCode) { mutableStateOf("shares") }

    // Runs again whenever one of the three holding numbers changes, for example after a save or a
    // refresh updates the holding. It then overwrites whatever the user had typed. With no
    // holding, or with a non-positive value, each field becomes an empty string.
    LaunchedEffect(holding?.currentValue, holding?.shares, holding?.cost) {
        amountText = holding?.currentValue?.let { toAmountText(it) } ?: ""
        sharesText = holding?.shares?.let { toSharesText(it) } ?: ""
        costText = holding?.cost?.let { toCostPriceText(it) } ?: ""
    }

    // Keyed only on fundCode, so the extra data is requested once per fund shown and not on every
    // recomposition.
    LaunchedEffect(fundCode) {
        viewModel.loadFundDetailExtras(fundCode)
    }

    // The outer padding applies the caller's insets before the scroll. The inner 16 dp padding
    // sits inside the scrolling content, so it scrolls with the cards.
    Column(
        modifier = Modifier
            .padding(contentPadding)
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // A null fund means the code was not found in the view model's list. The user is offered
        // only a way back.
        if (fund == null) {
            Text("未找到该基金", style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = { navController.popBackStack() }) { Text("返回") }
        } else {
            val holdings = viewModel.holdings
            // The click handler is empty because the card is already showing this fund's details.
            FundCard(entry = fund, holdings = holdings, onClick = {})
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    navController.navigate("fund_web/${Uri.encode(ApiCatalog.fundDetailPageUrl(fund.code))}")
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("查看官网")
            }

            Spacer(Modifier.height(12.dp))
            FundNetValueCard(
                entry = fund,
            )

            Spacer(Modifier.height(12.dp))
            HoldingSummaryCard(
                entry = fund,
                holding = holding,
                estimationEnabled = viewModel.fundEstimationEnabled.value
            )

            Spacer(Modifier.height(12.dp))
            PerformanceTrendCard(
                series = viewModel.fundPerformanceSeries[fundCode].orEmpty(),
                loading = viewModel.fundDetailLoading.value
            )
            Spacer(Modifier.height(12.dp))
            // A missing portfolio entry is replaced by a default FundPortfolioDetail. The card
            // then shows its empty-state text, or a spinner while loading, instead of needing a
            // null check.
            FundPortfolioInfoCard(
                detail = viewModel.fundPortfolioDetails[fundCode] ?: FundPortfolioDetail(),
                loading = viewModel.fundDetailLoading.value,
                onStockClick = { stock ->
                    val code = stock.code
                    // A-share, Hong Kong and US tickers open their quote pages directly
                    val url = if (code.isBlank()) {
                        ""
                    } else {
                        // Trimmed and upper-cased with a fixed locale so that a ticker typed as "
                        // brk.b " is matched as "BRK.B". The case mapping therefore does not
                        // change with the device language.
                        val normalized = code.trim().uppercase(Locale.US)
                        when {
                            // Each check uses matches, which needs the whole string to fit. A
                            // six-digit code goes to the A-share quote path, a five-digit code
                            // such as "00700" to the Hong Kong path, and one to five letters with
                            // an optional ".X" class suffix to the US path. Anything else falls
                            // back to the catalog's stock page builder with an empty market.
                            Regex("\\d{6}").matches(normalized) -> "https://quote.eastmoney.com/$normalized.html"
                            Regex("\\d{5}").matches(normalized) -> "https://quote.eastmoney.com/hk/$normalized.html"
                            Regex("[A-Z]{1,5}(\\.[A-Z])?").matches(normalized) ->
                                "https://quote.eastmoney.com/us/$normalized.html"
                            else -> ApiCatalog.stockDetailPageUrl("", code)
                        }
                    }
                    if (url.isNotBlank()) {
                        // Encoded for the same reason as the official-site route: the whole URL
                        // must travel as one route segment.
                        navController.navigate("stock_web/${Uri.encode(url)}")
                    }
                }
            )
            Spacer(Modifier.height(12.dp))

            Card(modifier = Modifier.fillMaxWidth(), elevation = 2.dp) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("我的持仓", style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold))
                    Spacer(Modifier.height(12.dp))
                    // Amount and shares take text exactly as typed. Only the cost field below is
                    // filtered. Each edit also records which of the two fields was touched last.
                    TextField(
                        value = amountText,
                        onValueChange = {
                            amountText = it
                            primaryInput = "amount"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("持仓金额") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = sharesText,
                        onValueChange = {
                            sharesText = it
                            primaryInput = "shares"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("持仓份额") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = costText,
                        onValueChange = {
                            costText = toDecimalInput(it, maxDecimals = 4)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("成本价") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )

                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // While the view model reports loading, a small spinner appears and both
                        // buttons are disabled. This stops a second refresh or save from starting
                        // before the current one ends.
                        if (loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.width(22.dp).height(22.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(10.dp))
                        }
                        OutlinedButton(
                            onClick = { viewModel.refreshFundByCode(fundCode) },
                            enabled = !loading
                        ) { Text("刷新") }
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = {
                                viewModel.updateHoldingDetails(fundCode, amountText, sharesText, costText, primaryInput)
                            },
                            enabled = !loading
                        ) {
                            Text("保存")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collapsible card with the fund's latest price or net value. The header line always shows value,
 * date and daily change, with "--" for any blank. The expanded part adds the same fields with
 * labels, plus estimate and update times when they are present.
 */
@Composable
private fun FundNetValueCard(
    entry: FundEntry
) {
    val displayChange = entry.displayChange
    // The change string is parsed only to pick a colour. Text that does not parse, such as "--",
    // is shown in gray.
    val displayChangeValue = toPercentValueOrNull(displayChange)
    // ETF and LOF funds are labelled with an exchange price and quote date rather than a net value
    // and net value date. The numbers come from the same entry fields either way.
    val isEtfFund = FundDisplayPolicy.of(entry).category == FundDisplayCategory.ETF_LOF
    val valueLabel = if (isEtfFund) "场内价格" else "基金净值"
    val dateLabel = if (isEtfFund) "行情日期" else "净值日期"
    // Not keyed, so the card keeps its open or closed state across recompositions for as long as
    // it stays in the composition.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded },
        elevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            ExpandableCardHeader(
                title = "净值信息",
                expanded = expanded,
                subtitle = "$valueLabel ${entry.lastNav.ifBlank { "--" }} · ${entry.navDate.ifBlank { "--" }} · ${displayChange.ifBlank { "--" }}"
            )
            if (expanded) {
                Spacer(Modifier.height(10.dp))
                DetailMetricRow(
                    "日收益率",
                    displayChange.ifBlank { "--" },
                    displayChangeValue?.let { profitColor(it) } ?: Color.Gray
                )
                DetailMetricRow(valueLabel, entry.lastNav.ifBlank { "--" })
                DetailMetricRow(dateLabel, entry.navDate.ifBlank { "--" })
                // Each optional row is left out entirely when its text is blank, so no empty rows
                // appear.
                if (entry.estimate.isNotBlank()) {
                    DetailMetricRow("估算净值", entry.estimate)
                }
                if (entry.estimateTime.isNotBlank()) {
                    DetailMetricRow("估值时间", entry.estimateTime)
                }
                if (entry.time.isNotBlank()) {
                    DetailMetricRow("更新时间", entry.time)
                }
            }
        }
    }
}

/**
 * Collapsible profit summary for the user's position. The daily figures come from getDailyMetric,
 * which may return an estimate depending on estimationEnabled. The current amount and total profit
 * use the confirmed getters. When there is no holding, the confirmed figures show zero amounts or
 * dashes.
 */
@Composable
private fun HoldingSummaryCard(
    entry: FundEntry,
    holding: FundHolding?,
    estimationEnabled: Boolean
) {
    var expanded by remember { mutableStateOf(false) }
    // Stands in a blank FundHolding for this fund code when the user holds none. This lets
    // getDailyMetric still be called, while the confirmed figures below use the nullable holding
    // directly.
    val effectiveHolding = holding ?: FundHolding(entry.code)
    val dailyProfitInfo = effectiveHolding.getDailyMetric(entry, estimationEnabled)
    val dailyProfit = dailyProfitInfo?.profit
    val dailyProfitRate = dailyProfitInfo?.change
    // Null when there is no holding, and the "latest profit" row then shows "-" in gray.
    val shownProfit = holding?.getConfirmedDayProfit(entry)
    // Falls back to 0.0 so that the header and the two holding-profit rows always have a number to
    // format.
    val totalProfit = holding?.getConfirmedTotalProfit(entry) ?: 0.0
    val totalProfitRate = holding?.getConfirmedTotalProfitRate(entry) ?: 0.0

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded },
        elevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            ExpandableCardHeader(
                title = "收益概览",
                expanded = expanded,
                subtitle = "金额 ¥${holding?.getConfirmedValue(entry)?.let { formatMoney(it) } ?: "0.00"} · 持有 ${formatSignedAmount(totalProfit)}"
            )
            if (expanded) {
                Spacer(Modifier.height(10.dp))
                DetailMetricRow(
                    title = "当前金额",
                    value = "¥${holding?.getConfirmedValue(entry)?.let { formatMoney(it) } ?: "0.00"}"
                )
                DetailMetricRow(
                    title = "持仓成本价",
                    value = holding?.cost?.let { formatCostPrice(it) } ?: "--"
                )
                DetailMetricRow(
                    title = "持仓总成本",
                    value = "¥${holding?.totalCost?.let { formatMoney(it) } ?: "0.00"}"
                )
                // Appends the entry's short confirmation label after a space only when that label
                // is not blank. For example, a profit of 12.5 with a non-blank label L shows as
                // "+12.50 L".
                DetailMetricRow(
                    title = "最新收益",
                    value = shownProfit?.let { profit ->
                        val updateLabel = entry.confirmedUpdateShortLabel
                            .takeIf { it.isNotBlank() }
                            ?.let { " $it" }
                        formatSignedAmount(profit) + (updateLabel ?: "")
                    } ?: "-",
                    valueColor = shownProfit?.let { profitColor(it) }
                        ?: Color.Gray
                )
                // Shown only when the metric reports profit data. Estimated values get a trailing
                // estimate marker. Confirmed ones get the metric's date label when it has one. A
                // null profit inside a metric that has data is formatted as "+0.00".
                DetailMetricRow(
                    title = "日收益",
                    value = dailyProfitInfo
                        ?.takeIf { it.hasProfitData }
                        ?.let { metric ->
                            val suffix = if (metric.isEstimate) {
                                " 估"
                            } else {
                                metric.dateLabel.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
                            }
                            formatSignedAmount(metric.profit ?: 0.0) + suffix
                        } ?: "-",
                    valueColor = dailyProfit?.let { profitColor(it) }
                        ?: Color.Gray
                )
                // The rate string is shown as it is. Its colour comes from parsing it as a
                // percentage, and it stays gray when there is no metric or the text does not
                // parse.
                DetailMetricRow(
                    title = "日收益率",
                    value = dailyProfitInfo?.takeIf { it.hasChangeData }?.change ?: "-",
                    valueColor = dailyProfitRate
                        ?.let { toPercentValueOrNull(it) }
                        ?.let { profitColor(it) }
                        ?: Color.Gray
                )
                DetailMetricRow(
                    title = "持有收益",
                    value = formatSignedAmount(totalProfit),
                    valueColor = profitColor(totalProfit)
                )
                // Coloured by the sign of the total profit amount, not of the rate, so both
                // holding-profit rows always share one colour.
                DetailMetricRow(
                    title = "持有收益率",
                    value = formatSignedPercent(totalProfitRate),
                    valueColor = profitColor(totalProfit)
                )
            }
        }
    }
}

/**
 * Card listing the fund's disclosed asset mix and top stock holdings. Collapsed it shows at most
 * five stocks, and expanded at most ten. The toggle appears only when there are more than five.
 * Tapping a stock row passes that holding to onStockClick.
 */
@Composable
private fun FundPortfolioInfoCard(
    detail: FundPortfolioDetail,
    loading: Boolean,
    onStockClick: (FundTopStockHolding) -> Unit = {}
) {
    // Drives both the list length and the toggle label. With five or fewer stocks the toggle is
    // hidden, and both states show the same rows.
    var expanded by remember { mutableStateOf(false) }
    val visibleStocks = if (expanded) {
        detail.topStocks.take(10)
    } else {
        detail.topStocks.take(5)
    }

    Card(modifier = Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SectionTitle(
                title = "基金持仓信息",
                subtitle = detail.updateDate.ifBlank { "--" },
                highlighted = loading && detail.topStocks.isEmpty()
            )

            AssetDistributionView(detail.assetDistribution)

            Divider(color = Color.Gray.copy(alpha = 0.16f), thickness = 0.5.dp)

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "重仓股票",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Bold)
                )

                if (detail.topStocks.size > 5) {
                    TextButton(
                        onClick = { expanded = !expanded },
                        modifier = Modifier.height(30.dp)
                    ) {
                        Text(if (expanded) "收起" else "展开", fontSize = 12.sp)
                    }
                }
            }

            // Empty whenever topStocks is empty, whatever the expanded state.
            if (visibleStocks.isEmpty()) {
                EmptyDetailText("暂无重仓披露数据")
            } else {
                TopStockHeader()
                visibleStocks.forEach { holding ->
                    TopStockRow(holding, onClick = { onStockClick(holding) })
                }
            }
        }
    }
}

/**
 * Shows four labelled asset shares as text and, under them, a stacked bar whose segments are sized
 * by the parsed percentages. Text that does not parse counts as 0. For example, "60%", "30%",
 * "10%" and "--" give segments of 60, 30 and 10 parts of the bar, with no segment for the fourth.
 */
@Composable
private fun AssetDistributionView(distribution: FundAssetDistribution) {
    val items = listOf(
        "股票" to distribution.stock,
        "现金" to distribution.cash,
        "基金" to distribution.fund,
        "其他" to distribution.other
    )
    // Parallel to items by index, so the two lists must keep the same order and length.
    val colors = listOf(
        MaterialTheme.colors.primary,
        Color(0xFF6C8AE4),
        Color(0xFF6A9C78),
        Color(0xFF9A9A9A)
    )
    val numericValues = items.map { (_, value) -> percentNumberOrNull(value) ?: 0f }
    val total = numericValues.sum().takeIf { it > 0f } ?: 0f

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items.forEach { (label, value) ->
                Text(
                    "$label ${value.ifBlank { "--" }}",
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // With nothing parseable above zero, no bar is drawn at all, only the text row.
        if (total > 0f) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(Color.Gray.copy(alpha = 0.1f), MaterialTheme.shapes.small)
            ) {
                // Weights are relative to each other, so the shares need not add up to 100. Zero
                // and negative values are skipped because Modifier.weight requires a value greater
                // than zero.
                numericValues.forEachIndexed { index, value ->
                    if (value > 0f) {
                        Box(
                            modifier = Modifier
                                .weight(value)
                                .height(8.dp)
                                .background(colors[index])
                        )
                    }
                }
            }
        }
    }
}

/**
 * Header row for the collapsible cards. The arrow icon mirrors the expanded flag, the title keeps
 * its natural width, and the subtitle takes the remaining width, right-aligned and cut off with an
 * ellipsis on one line.
 */
@Composable
private fun ExpandableCardHeader(
    title: String,
    expanded: Boolean,
    subtitle: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Gray
        )

        Text(
            title,
            maxLines = 1,
            style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold)
        )

        Text(
            subtitle,
            modifier = Modifier.weight(1f),
            color = Color.Gray,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.caption
        )

    }
}

/**
 * Label on the left and bold value on the right. Callers pass valueColor to show gains or losses,
 * and the default is the theme's onSurface colour.
 */
@Composable
private fun DetailMetricRow(
    title: String,
    value: String,
    valueColor: Color = MaterialTheme.colors.onSurface
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Color.Gray, style = MaterialTheme.typography.body2)
        Text(
            value,
            color = valueColor,
            style = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * Centred gray placeholder used where a card has no data to draw.
 */
@Composable
private fun EmptyDetailText(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = Color.Gray,
            fontSize = 12.sp,
            style = MaterialTheme.typography.body2
        )
    }
}

/**
 * Column titles for the stock table. The weights here must match those used in TopStockRow, 1.35
 * for the name and 0.75 for each of the three number columns, so that headers line up over their
 * values.
 */
@Composable
private fun TopStockHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        HeaderText("股票", Modifier.weight(1.35f), alignStart = true)
        HeaderText("涨跌", Modifier.weight(0.75f))
        HeaderText("占比", Modifier.weight(0.75f))
        HeaderText("季变", Modifier.weight(0.75f))
    }
}

/**
 * One tappable stock line. The name falls back to the code and then to "--", and the code appears
 * as a second line only when it is not blank.
 */
@Composable
private fun TopStockRow(
    holding: FundTopStockHolding,
    onClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1.35f)) {
            Text(
                holding.name.ifBlank { holding.code.ifBlank { "--" } },
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Bold)
            )

            if (holding.code.isNotBlank()) {
                Text(
                    holding.code,
                    color = Color.Gray,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
        // Daily change is coloured by its sign. Holding ratio and quarterly change are shown as
        // plain text without parsing.
        ReturnText(holding.latestChange, Modifier.weight(0.75f))
        Text(
            holding.holdingRatio,
            modifier = Modifier.weight(0.75f),
            color = MaterialTheme.colors.onSurface,
            fontSize = 11.sp,
            textAlign = TextAlign.End
        )
        Text(
            holding.quarterChange,
            modifier = Modifier.weight(0.75f),
            color = Color.Gray,
            fontSize = 11.sp,
            textAlign = TextAlign.End
        )

    }
}

/**
 * Shows the text as given, or "--" when blank, and colours it only when it parses as a signed
 * percentage. Otherwise it stays gray.
 */
@Composable
private fun ReturnText(text: String, modifier: Modifier = Modifier) {
    val value = text.ifBlank { "--" }
    val numericValue = toPercentValueOrNull(text)
    Text(
        value,
        modifier = modifier,
        color = numericValue?.let { profitColor(it) } ?: Color.Gray,
        fontSize = 11.sp,
        textAlign = TextAlign.End,
        maxLines = 1
    )
}

/**
 * Title on the left, with an optional spinner and an optional gray subtitle on the right. A blank
 * subtitle is left out rather than drawn empty.
 */
@Composable
internal fun SectionTitle(
    title: String,
    subtitle: String = "",
    highlighted: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (highlighted) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
            }
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = Color.Gray,
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * Range selector plus line chart. A chip is drawn for every FundPerformanceRange value even when
 * no series exists for it. Picking such a range, or one with fewer than two points, shows the
 * empty-state text instead of a chart.
 */
@Composable
private fun PerformanceTrendCard(
    series: List<FundPerformanceSeries>,
    loading: Boolean
) {
    // Reset whenever the series list changes. It starts on the first series that has points, or on
    // MONTH_1 when none has any.
    var selectedRange by remember(series) {
        mutableStateOf(series.firstOrNull { it.points.isNotEmpty() }?.range ?: FundPerformanceRange.MONTH_1)
    }
    // Null when no series matches the chosen range. The points below then become an empty list.
    val selectedSeries = series.firstOrNull { it.range == selectedRange }

    Card(modifier = Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SectionTitle(
                title = "业绩走势",
                highlighted = loading && series.isEmpty()
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                FundPerformanceRange.values().forEach { range ->
                    val selected = range == selectedRange
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(30.dp)
                            .clickable { selectedRange = range },
                        shape = MaterialTheme.shapes.small,
                        color = if (selected) {
                            MaterialTheme.colors.primary.copy(alpha = 0.12f)
                        } else {
                            Color.Transparent
                        }
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                range.label,
                                color = if (selected) MaterialTheme.colors.primary else Color.Gray,
                                fontSize = 11.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            val points = selectedSeries?.points.orEmpty()
            // A line needs at least two points, and PerformanceLineChart also relies on a
            // non-empty list for minOf, maxOf, first and last.
            if (points.size < 2) {
                EmptyDetailText("暂无可用走势数据")
            } else {
                PerformanceLineChart(points)
            }
        }
    }
}

/**
 * Draws return percentages as a line scaled between the lowest and highest point, with gridlines,
 * a zero line and a tap or drag marker. The first, selected and last values appear above the
 * chart, and date ticks appear below it.
 */
@Composable
private fun PerformanceLineChart(points: List<FundPerformancePoint>) {
    val colors = LocalGainLossColors.current
    val minValue = points.minOf { it.returnPercent }.toFloat()
    val maxValue = points.maxOf { it.returnPercent }.toFloat()
    // Guards against dividing by a near-zero span. When all values lie within 0.01 of each other,
    // a span of 1 is used instead, so a flat series is drawn flat rather than blowing up.
    val range = (maxValue - minValue).takeIf { abs(it) > 0.01f } ?: 1f
    val lastValue = points.last().returnPercent
    // The line colour follows the sign of the last point only, so a series that ends at or above
    // zero is drawn in the positive colour.
    val lineColor = when {
        lastValue >= 0 -> colors.positive
        else -> colors.negative
    }
    val gridColor = Color.Gray.copy(alpha = 0.16f)
    val markerColor = Color(0xFFD32F2F)

    // Both are keyed on points, so switching range clears the selection and re-measures the
    // canvas.
    var chartSize by remember(points) { mutableStateOf(IntSize.Zero) }
    var selectedIndex by remember(points) { mutableStateOf<Int?>(null) }
    val selectedPoint = selectedIndex?.let { points.getOrNull(it) }

    // Maps a horizontal touch position onto the nearest point index
    fun selectPointByX(x: Float) {
        val width = chartSize.width.toFloat().takeIf { it > 0f } ?: return
        selectedIndex = (x.coerceIn(0f, width) / width * (points.size - 1))
            .roundToInt()
            .coerceIn(0, points.lastIndex)
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(formatSignedPercent(points.first().returnPercent.toDouble()), color = Color.Gray, fontSize = 10.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (selectedPoint != null) {
                    Text(
                        toChartTickLabel(selectedPoint.date),
                        color = Color.Gray,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                    Text(
                        formatSignedPercent(selectedPoint.returnPercent.toDouble()),
                        color = if (selectedPoint.returnPercent >= 0) colors.positive else colors.negative,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
            Text(formatSignedPercent(lastValue.toDouble()), color = lineColor, fontSize = 10.sp)
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(136.dp)
                .onSizeChanged { chartSize = it }
                .pointerInput(points, chartSize) {
                    detectTapGestures(onTap = { offset -> selectPointByX(offset.x) })
                }
                .pointerInput(points, chartSize) {
                    detectDragGestures(
                        onDragStart = { offset -> selectPointByX(offset.x) }
                    ) { change, _ ->
                        selectPointByX(change.position.x)
                        // Marks the drag as consumed so that outer handlers, such as the screen's
                        // vertical scroll, treat it as already handled while the user scrubs the
                        // chart.
                        change.consume()
                    }
                }
        ) {
            val width = size.width
            val height = size.height
            // Four horizontal gridlines at 0, a third, two thirds and the full height.
            for (line in 0 until 4) {
                val y = line * height / 3f
                drawLine(gridColor, Offset(0f, y), Offset(width, y), strokeWidth = 1f)
            }
            // The zero line is drawn only when the data spans zero. Its y uses the same mapping as
            // the points, with 0 as the value.
            if (minValue <= 0f && maxValue >= 0f) {
                val zeroY = height - (0f - minValue) / range * height
                drawLine(
                    Color.Gray.copy(alpha = 0.3f),
                    Offset(0f, zeroY),
                    Offset(width, zeroY),
                    strokeWidth = 1.4f
                )
            }
            val path = Path()
            points.forEachIndexed { index, point ->
                val x = if (points.size == 1) 0f else index * width / (points.size - 1)
                // Maps the value so that minValue sits at the bottom and the top of the range at
                // the top. For example, with min -2, max 8 and a height of 100 px, a return of 3
                // lands at 100 - 5 / 10 * 100 = 50.
                val y = height - (point.returnPercent.toFloat() - minValue) / range * height
                if (index == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }
            drawPath(
                path,
                lineColor,
                style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            // An index that no longer exists in points is ignored, so nothing is drawn for it.
            selectedIndex?.let { index ->
                points.getOrNull(index)?.let { point ->
                    val x = if (points.size == 1) 0f else width * index / (points.size - 1)
                    val y = height - (point.returnPercent.toFloat() - minValue) / range * height
                    drawLine(
                        markerColor,
                        Offset(x, 0f),
                        Offset(x, height),
                        strokeWidth = 1.6f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)
                    )
                    // The marker's y is clamped into the canvas so the dot never lies outside the
                    // drawing area.
                    drawCircle(markerColor, radius = 4.5f, center = Offset(x, y.coerceIn(0f, height)))
                    drawCircle(Color.White, radius = 2.2f, center = Offset(x, y.coerceIn(0f, height)))
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            chartDateTicks(points).forEach { label ->
                Text(
                    label,
                    color = Color.Gray,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
    }
}


@Composable
private fun HeaderText(
    text: String,
    modifier: Modifier = Modifier,
    alignStart: Boolean = false
) {
    Text(
        text,
        modifier = modifier,
        color = Color.Gray,
        fontSize = 11.sp,
        textAlign = if (alignStart) TextAlign.Start else TextAlign.End,
        maxLines = 1
    )
}

@Composable
private fun profitColor(value: Double): Color = gainLossColor(value)

/**
 * Picks up to four tick positions: every index for four or fewer points, otherwise the first, one
 * third, two thirds and the last. For example, 10 points give indices 0, 3, 6 and 9. The year is
 * shown only when the first and last dates start with different four-character prefixes. The final
 * distinct removes repeated labels, which can happen when ticks are cut down to year and month.
 */
private fun chartDateTicks(points: List<FundPerformancePoint>): List<String> {
    if (points.isEmpty()) return emptyList()
    val indices = if (points.size <= 4) {
        points.indices.toList()
    } else {
        listOf(0, (points.size - 1) / 3, (points.size - 1) * 2 / 3, points.size - 1)
    }.distinct()
    val showYearInLabel = points.first().date.take(4) != points.last().date.take(4)
    return indices.mapNotNull { index ->
        points.getOrNull(index)?.date?.let { date -> formatAxisDateLabel(date, showYearInLabel) }
    }.distinct()
}

/**
 * Takes the first seven characters (the year-month part of yyyy-MM-dd) when the year should show,
 * otherwise characters five to ten (the MM-dd part). Shorter strings are returned unchanged.
 */
private fun formatAxisDateLabel(date: String, showYear: Boolean): String {
    return when {
        showYear && date.length >= 7 -> date.substring(0, 7)
        date.length >= 10 -> date.substring(5, 10)
        else -> date
    }
}

/**
 * Formats with two decimals using the China locale, which writes the decimal separator as a dot.
 */
private fun formatMoney(value: Double): String = "%.2f".format(Locale.CHINA, value)

/**
 * A cost of zero or below is shown as "--" rather than as a zero price.
 */
private fun formatCostPrice(value: Double): String {
    return if (value > 0.0) {
        String.format(Locale.CHINA, "%.4f", value)
    } else {
        "--"
    }
}

/**
 * Zero or negative amounts give an empty string, so the form field starts blank instead of showing
 * "0.00".
 */
private fun toAmountText(value: Double): String {
    return if (value > 0.0) {
        formatMoney(value)
    } else {
        ""
    }
}

/**
 * Keeps only the first ten characters, for example the date part of a "yyyy-MM-dd HH:mm"
 * timestamp.
 */
private fun toChartTickLabel(text: String): String {
    return if (text.length >= 10) text.take(10) else text
}

/**
 * Formats to four decimals and then removes trailing zeros and a dangling dot. For example, 1.2300
 * becomes "1.23" and 2.0000 becomes "2". Non-positive costs give an empty string.
 */
private fun toCostPriceText(value: Double): String {
    return if (value > 0.0) {
        String.format(Locale.CHINA, "%.4f", value)
            .trimEnd('0')
            .trimEnd('.')
    } else {
        ""
    }
}

/**
 * Shares are shown with two decimals, and a non-positive count leaves the field empty.
 */
private fun toSharesText(value: Double): String {
    return if (value > 0.0) {
        String.format(Locale.CHINA, "%.2f", value)
    } else {
        ""
    }
}

/**
 * Filters one character at a time. Digits are kept until maxDecimals of them follow the dot, only
 * the first dot is kept, and every other character, including a minus sign, is dropped. For
 * example, "1.2.345a67" with a limit of four gives "1.2345". A leading dot such as ".5" is kept as
 * typed.
 */
private fun toDecimalInput(text: String, maxDecimals: Int): String {
    val builder = StringBuilder()
    var hasDot = false
    var decimalCount = 0
    text.forEach { char ->
        when {
            char.isDigit() -> {
                if (hasDot) {
                    if (decimalCount < maxDecimals) {
                        builder.append(char)
                        decimalCount++
                    }
                } else {
                    builder.append(char)
                }
            }
            char == '.' && !hasDot -> {
                builder.append(char)
                hasDot = true
            }
            else -> Unit
        }
    }
    return builder.toString()
}

private fun formatSignedAmount(value: Double): String {
    // Values within half a cent of zero are snapped to 0.0, so that for example -0.003 prints as
    // "+0.00" instead of "-0.00". Negative values get their minus sign from the format itself.
    val adjusted = if (abs(value) < 0.005) 0.0 else value
    val sign = if (adjusted >= 0) "+" else ""
    return sign + "%.2f".format(Locale.CHINA, adjusted)
}

private fun formatSignedPercent(value: Double): String {
    // Same rounding rule as formatSignedAmount, followed by a percent sign. For example, 0.004
    // gives "+0.00%" and -1.5 gives "-1.50%".
    val adjusted = if (abs(value) < 0.005) 0.0 else value
    val sign = if (adjusted >= 0) "+" else ""
    return sign + "%.2f%%".format(Locale.CHINA, adjusted)
}

/**
 * Strips spaces, one leading plus sign and one trailing percent sign before parsing. For example,
 * "+12.5%" gives 12.5, and "--" or "" give null.
 */
private fun percentNumberOrNull(value: String): Float? {
    return value.trim()
        .removePrefix("+")
        .removeSuffix("%")
        .toFloatOrNull()
}

/**
 * Double version of the same parsing, used for choosing gain or loss colours. For example,
 * "-0.80%" gives -0.8.
 */
private fun toPercentValueOrNull(value: String): Double? {
    return value.trim()
        .removePrefix("+")
        .removeSuffix("%")
        .toDoubleOrNull()
}
