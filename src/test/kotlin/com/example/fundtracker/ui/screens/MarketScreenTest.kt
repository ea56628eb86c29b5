/*
 * Opens MainActivity's market tab and checks rankings, the stock and fund watchlists, and their
 * searches against the quote data from standInData. Expected orders are rebuilt by sorting quotes
 * on their pct field. Screen order is read from each name's top bound, so a wrong order fails as a
 * list comparison. Quotes and K-lines load asynchronously, so most checks poll the semantics tree.
 * A second view model from newViewModel checks which choices survive a restart.
 */
package com.example.fundtracker.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.MainActivity
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.settle
import com.example.fundtracker.advance
import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.holdFunds
import com.example.fundtracker.newViewModel
import com.example.fundtracker.standInData
import com.example.fundtracker.standInFund
import com.example.fundtracker.standInNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Market data and the watchlist through MainActivity's 行情 tab, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class MarketScreenTest {
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Parsed once per test instance and then reused.
     */
    private val quotes by lazy { standInData.getAsJsonArray("quotes").map { it.asJsonObject } }
    /**
     * Names of quotes of the given types, lowest pct first. For example, pcts of 2, -1 and 0.5
     * give the names in the order -1, 0.5, 2.
     */
    private fun namesOf(vararg types: String) = quotes.filter { it["type"].asString in types }.sortedBy { it["pct"].asDouble }.map { it["name"].asString }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun awaitText(text: String) = compose.waitUntil(30_000) { shown(text) }
    /**
     * fetchSemanticsNode fails unless exactly one node shows the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Sorting by screen top must leave the list unchanged, so the names must appear in exactly
     * this order from top to bottom.
     */
    private fun assertTopToBottom(names: List<String>) =
        assertEquals(names, names.sortedBy { top(it) })
    /** Waits for a row showing this number (a price or a NAV), however many decimals it is written with. */
    private fun awaitNumber(value: Double) = compose.waitUntil(30_000) {
        // Compares each text parsed as a number, so 1.5 and 1.50 both match 1.5; a text carrying %
        // or ¥ does not parse and is skipped.
        compose.onAllNodes(SemanticsMatcher("number $value") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.toDoubleOrNull() == value }
        }).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMarket(market: String) {
        // The tab is matched by its description together with a click action, so only a clickable
        // node is pressed.
        compose.onNode(hasContentDescription("行情") and hasClickAction()).performClick()
        compose.onNodeWithText(market).performClick()
    }

    private fun search(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        // Lets 500 ms of test time pass so the query runs before any wait that follows.
        advance(500)
    }

    @Test
    fun rankingsFollowMarketTypeAndOrderAndOpenTheStockPage() {
        // the repository keeps coarse sectors only: the stand-in's 昨日涨停 board is dropped
        val cnSectors = namesOf("板块").filterNot { it.contains("涨停") }
        openMarket("沪深京")
        // The default sector order is highest pct first, hence the reversed list.
        compose.waitUntil(30_000) { cnSectors.all { shown(it) } }
        assertTopToBottom(cnSectors.reversed())

        openMarket("港股")
        awaitText("恒生科技")
        val hk = namesOf("港股")
        compose.waitUntil(30_000) { hk.all { shown(it) } }
        assertTopToBottom(hk.reversed())
        // This ranking switches to lowest pct first.
        compose.onNodeWithText("涨幅榜").performClick()
        // runCatching turns a failed assertion into false, so the wait keeps retrying until the
        // new order is drawn.
        compose.waitUntil(30_000) { runCatching { assertTopToBottom(hk) }.isSuccess }

        // back on 沪深京, its list follows the order chosen on 港股
        compose.onNodeWithText("沪深京").performClick()
        compose.waitUntil(30_000) { runCatching { assertTopToBottom(cnSectors) }.isSuccess }
        compose.onNodeWithText("板块榜").performClick()
        // The stock ranking keeps the ascending order across all three A-share types.
        val cnStocks = namesOf("沪A", "深A", "京A")
        compose.waitUntil(30_000) { cnStocks.all { shown(it) } }
        assertTopToBottom(cnStocks)

        compose.onNodeWithText("宁德时代").performClick()
        // Finds the WebView opened by the stock page; the !! fails the test if none exists.
        val webView = compose.runOnIdle {
            fun find(view: View): WebView? = view as? WebView
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            find(compose.activity.window.decorView)
        }!!
        // The loaded URL must equal the one ApiCatalog builds from this secid and code.
        assertEquals(ApiCatalog.stockDetailPageUrl("0.300750", "300750"), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun watchlistSearchesAddsSortsMovesAndDeletesStocks() {
        openMarket("自选")
        compose.onNodeWithText("自选股票").performClick()
        // Each code is searched and added in turn; waiting for a delete control confirms the add
        // reached the list.
        listOf("600519", "300750").forEach { code ->
            search(code)
            // The quote whose secid ends with .code gives the name to wait for; for example,
            // 600519 matches 1.600519.
            val name = quotes.first { it["secid"].asString.endsWith(".$code") }["name"].asString
            awaitText(name)
            compose.onNodeWithText("添加").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty() }
        }
        // Clearing the search shows the watchlist instead of the results.
        compose.onNodeWithContentDescription("清空搜索").performClick()

        // Price and daily change as the stand-in quotes them; period returns from its K-lines.
        val added = listOf("1.600519", "0.300750").map { id -> quotes.first { it["secid"].asString == id } }
        added.forEach { q ->
            awaitNumber(q["price"].asDouble)
            // The change is formatted with a plus and two decimals, so this check needs both
            // quotes' pct to be non-negative.
            assertTrue(shown("+%.2f%%".format(q["pct"].asDouble)))
        }
        val model = ViewModelProvider(compose.activity)[FundViewModel::class.java]
        // Yearly returns come from K-lines and read "-" until they are computed.
        compose.waitUntil(30_000) { model.watchStockQuotes.all { it.returns.year != "-" } }
        model.watchStockQuotes.forEach { compose.onNodeWithText(it.returns.year).assertExists() }
        // each add started a quote refresh, and the last to finish writes the list: let them all land first
        settle(3000)

        // The names in the order the stocks were added.
        val (maotai, ningde) = added.map { it["name"].asString }
        // Before any sort, the list keeps the order in which stocks were added.
        assertTopToBottom(listOf(maotai, ningde))
        // One click sorts by daily change, and the arrowed label that follows flips the order
        // back.
        compose.onNodeWithText("日涨跌").performClick()
        assertTopToBottom(listOf(ningde, maotai))
        compose.onNodeWithText("日涨跌↓").performClick()
        assertTopToBottom(listOf(maotai, ningde))

        compose.onNodeWithText("编辑").performClick()
        // Moving the first row down swaps the two rows.
        compose.onAllNodesWithContentDescription("下移")[0].performClick()
        assertTopToBottom(listOf(ningde, maotai))
        assertEquals(listOf("300750", "600519"), newViewModel().watchlistItems.map { it.code }) // kept after a restart
        // After the swap, the first delete control removes ningde.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        compose.onNodeWithText(ningde).assertDoesNotExist()
        compose.onNodeWithText(maotai).assertExists()
        compose.onNodeWithContentDescription("完成").performClick()
        // Leaving edit mode brings the edit label back.
        compose.onNodeWithText("编辑").assertExists()
    }

    @Test
    fun heldOnlyFilterAndASearchWithNoMatch() {
        val model = ViewModelProvider(compose.activity)[FundViewModel::class.java]
        // Holding 000001 makes it appear among the watched funds as held.
        model.holdFunds(Triple("000001", "1000", ""))
        openMarket("自选")
        compose.onNodeWithText("自选基金").performClick()
        // Searches 110022 and adds it, so one watched fund is not held.
        search("110022")
        awaitText("添加")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithContentDescription("清空搜索").performClick()
        val held = standInFund("000001")["name"].asString
        val watched = standInFund("110022")["name"].asString
        awaitText(watched)
        assertTrue(shown(held))
        // The watched fund's NAV from standInNav appears, whatever number of decimals it is
        // written with.
        awaitNumber(standInNav("110022"))

        // The held-only filter hides the fund that is not held.
        compose.onNodeWithText("持有").performClick()
        compose.onNodeWithText(watched).assertDoesNotExist()
        compose.onNodeWithText(held).assertExists()
        // The filter flag survives into a freshly built view model.
        assertTrue(newViewModel().watchFundHeldOnly.value) // kept after a restart

        // An unmatched stock search shows the empty message and hides the fund list; clearing the
        // search brings the list back.
        compose.onNodeWithText("搜股票").performClick()
        search("无此股票")
        compose.waitUntil(30_000) { shown("暂无数据") }
        compose.onNodeWithText(held).assertDoesNotExist()
        compose.onNodeWithContentDescription("清空搜索").performClick()
        compose.onNodeWithText(held).assertExists()
    }
}
