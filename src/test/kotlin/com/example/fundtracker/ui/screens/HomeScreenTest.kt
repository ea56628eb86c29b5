/*
 * Runs MainActivity under Robolectric and drives the home page's main jobs end to end: adding
 * funds, totals, filters and sorting, deletion, hidden amounts, refresh, the index board and
 * reordering. The view model is looked up from the activity on each access, so the test acts on
 * the same instance the screen observes. newViewModel() builds a second instance to check what
 * persisted. Expected money strings are rebuilt from standInNav with the same two-decimal
 * formatting, so they must match the screen's rounding and signs exactly. Waits poll the semantics
 * tree for up to 30 seconds, and order on screen is read from each card's top bound.
 */
package com.example.fundtracker.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.MainActivity
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.advance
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
import java.util.Locale

/** The home page's jobs through MainActivity against the stand-ins, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
// A tall phone, so the list's cards are all composed. Narrow: under Robolectric a Material 3 AlertDialog holding a
// text field never gets idle once the screen is wider than about 400dp (the same dialog alone does it too).
@Config(qualifiers = "w320dp-h891dp")
class HomeScreenTest {
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value: each access asks the activity's ViewModelProvider and
     * returns the instance the screen uses.
     */
    private val model: FundViewModel get() = ViewModelProvider(compose.activity)[FundViewModel::class.java]
    private fun name(code: String) = standInFund(code)["name"].asString
    /**
     * Two decimals in the Chinese locale, so 1000.0 becomes 1000.00, matching the ¥ amounts shown.
     */
    private fun money(value: Double) = String.format(Locale.CHINA, "%.2f", value)
    /**
     * Adds + for zero and positive values, while negatives keep their own minus. For example, 12.5
     * becomes +12.50 and -12.5 becomes -12.50.
     */
    private fun signed(value: Double) = (if (value >= 0) "+" else "") + money(value)
    /**
     * True when any node shows the text. It does not fail when none does, so it can be polled or
     * negated.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun awaitShown(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shown(text, substring) }
    private fun awaitGone(text: String) = compose.waitUntil(30_000) { !shown(text) }
    /**
     * Cards are matched by fund name as a substring, so these waits need the name data to list the
     * code.
     */
    private fun awaitShownFund(code: String) = compose.waitUntil(30_000) { listed(code) }
    private fun awaitGoneFund(code: String) = compose.waitUntil(30_000) { !listed(code) }
    /** A fund's card: a long name shares one text with the code and tags, so names match as substrings. */
    private fun card(code: String) = compose.onNode(hasText(name(code), substring = true))
    private fun listed(code: String) = shown(name(code), substring = true)
    /**
     * Uses the top edge ignoring clipping, so order can be compared even for cards that are partly
     * off screen.
     */
    private fun top(code: String) = card(code).getUnclippedBoundsInRoot().top
    private fun fields() = compose.onAllNodes(hasSetTextAction())
    /**
     * A long click made as a touch gesture, which enters manage mode on a card.
     */
    private fun SemanticsNodeInteraction.longPress() = performTouchInput { longClick() }

    /**
     * Opens the search only if its add title is not shown yet, so repeated calls reuse the open
     * field; the 600 ms advance lets the query run.
     */
    private fun openSearchAndType(text: String) {
        if (!shown("添加基金")) compose.onNodeWithContentDescription("搜索基金").performClick()
        fields()[0].performTextReplacement(text)
        advance(600)
    }

    @Test
    fun searchesByPinyinAndCodeAndAddsWithAnAmountOrWithoutAHolding() {
        // The list starts empty, so the funds added below are the only ones.
        compose.onNodeWithText("还没有添加基金").assertExists()
        // A pinyin query must list fund 000001.
        openSearchAndType("HXCZ")
        awaitShownFund("000001")
        compose.onNodeWithText(name("000001")).performClick()
        // The first field takes the amount and the second the per-share cost.
        fields()[0].performTextInput("1000")
        fields()[1].performTextInput("1.1")
        compose.onNodeWithText("\u786e\u8ba4\u6dfb\u52a0").performClick()
        awaitShown("¥1000.00")
        // Cost is shares times the per-share cost: 1000 / NAV × 1.1. With a NAV of 1.0, cost is
        // 1100.00 and the gain reads -100.00 (-9.09%).
        val cost = 1000 / standInNav("000001") * 1.1
        compose.onNodeWithText("¥${money(cost)}").assertExists()
        compose.onNodeWithText("${signed(1000 - cost)} (${signed((1000 - cost) / cost * 100)}%)").assertExists()

        // a code typed in full opens the same dialog without picking; skipping the holding lists the fund with no amount
        openSearchAndType("110022")
        // A code typed in full needs no pick from the results: the add button opens the holding
        // dialog directly.
        compose.onNodeWithText("添加").performClick()
        awaitShown("\u8df3\u8fc7\u6301\u4ed3")
        compose.onNodeWithText("\u8df3\u8fc7\u6301\u4ed3").performClick()
        awaitShownFund("110022")
        // Two nodes show ¥1000.00, because the skipped fund adds no amount to the total.
        assertEquals(2, compose.onAllNodesWithText("¥1000.00").fetchSemanticsNodes().size) // the card and the total
        // both join the watchlist
        assertEquals(listOf("000001", "110022"), model.watchlistItems.map { it.code })
    }

    @Test
    fun listsValuesWithTotalsExplanationAndHoldingAnalysis() {
        // 000001 bought below its NAV, 000032 above it
        model.holdFunds(Triple("000001", "1000", "1"), Triple("000032", "2000", "1.2"))
        // Shares come from amount over NAV; the total cost below is shares1 × 1 + shares2 × 1.2.
        val shares1 = 1000 / standInNav("000001")
        val shares2 = 2000 / standInNav("000032")
        awaitShown("¥3000.00")
        compose.onNodeWithText("¥2000.00").assertExists()
        val cost = shares1 + shares2 * 1.2
        compose.onNodeWithText("¥${money(cost)}").assertExists()
        compose.onNodeWithText("${signed(3000 - cost)} (${signed((3000 - cost) / cost * 100)}%)").assertExists()

        // Opens the daily-gain explanation; after dismissal its title must be gone.
        compose.onNodeWithText("当日收益").performClick()
        compose.onNodeWithText("无符合条件的数据时显示 -。").assertExists()
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("当日收益说明").assertDoesNotExist()

        compose.onNodeWithText("持仓分析").performClick()
        // 2000 of the 3000 total is 66.67%, and 1000 is 33.33%.
        compose.onNodeWithText("66.67%  ¥2000.00").assertExists() // 偏债, the larger slice
        compose.onNodeWithText("33.33%  ¥1000.00").assertExists()
        // the holding gain and the holding loss (the cards show them too)
        compose.onNode(hasText(signed(shares1 * (standInNav("000001") - 1))) and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("持有亏损").assertExists()
        compose.onNode(hasText(signed(shares2 * (standInNav("000032") - 1.2))) and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("关闭").performClick()

        // A type filter that matches no held fund shows the empty-filter message.
        compose.onNodeWithText("黄金").performClick()
        compose.onNodeWithText("当前筛选下没有基金").assertExists()
    }

    @Test
    fun filtersByTypeAndSortsBothWays() {
        // Amounts of 1000, 3000 and 2000 give three distinct sort keys.
        model.holdFunds(Triple("000001", "1000", "1"), Triple("000032", "3000", "1"), Triple("110022", "2000", "1"))
        awaitShownFund("110022")
        // Of the three funds, only 000032 is of this type, so the other two drop out.
        compose.onNodeWithText("偏债").performClick()
        awaitGoneFund("000001")
        card("000032").assertExists()
        card("110022").assertDoesNotExist()
        compose.onNodeWithText("全部").performClick()
        awaitShownFund("000001")

        // Once amount sort is chosen, the list runs 1000, 2000, 3000 from the top, and the order
        // button then reverses it.
        compose.onNodeWithText("自定义").performClick()
        compose.onNodeWithText("金额").performClick()
        compose.waitForIdle()
        // A smaller top means higher on screen.
        assertTrue(top("000001") < top("110022") && top("110022") < top("000032"))
        compose.onNodeWithText("升序 ↑").performClick()
        compose.waitForIdle()
        assertTrue(top("000032") < top("110022") && top("110022") < top("000001"))
    }

    @Test
    fun manageModeSelectsAndDeletesFunds() {
        model.holdFunds(Triple("000001", "1000", "1"), Triple("000032", "2000", "1"))
        awaitShownFund("000032")
        // The long press enters manage mode with this card selected, and a plain click then adds
        // the next card.
        card("000001").longPress()
        compose.onNodeWithText("已选 1 只").assertExists()
        card("000032").performClick()
        compose.onNodeWithText("已选 2 只").assertExists()
        compose.onNodeWithText("删除所选").performClick()
        compose.onNodeWithText("确定删除选中的 2 只基金吗？").assertExists()
        // Confirming deletes both funds; the empty-list message and a count message must follow.
        compose.onNodeWithText("删除").performClick()
        awaitShown("还没有添加基金")
        awaitShown("已删除 2 只基金")
        assertTrue(model.holdings.isEmpty())
        // A new view model reads the stored funds, so an empty list shows the deletion reached
        // storage.
        assertEquals(emptyList<String>(), newViewModel().funds.map { it.code })
    }

    @Test
    fun hidesAndShowsAmounts() {
        model.holdFunds(Triple("000001", "1000", "1"))
        awaitShown("¥1000.00")
        // Hiding replaces amounts with asterisks, on at least the card and the total.
        compose.onNodeWithContentDescription("隐藏金额").performClick()
        awaitGone("¥1000.00")
        // At least two masked texts must remain: the card and the total.
        assertTrue(compose.onAllNodesWithText("****").fetchSemanticsNodes().size >= 2)
        // The hidden flag survives into a freshly built view model.
        assertTrue(newViewModel().homeAmountsHidden.value) // still hidden after a restart
        compose.onNodeWithContentDescription("显示金额").performClick()
        awaitShown("¥1000.00")
    }

    @Test
    fun pullToRefreshFetchesFreshNavs() {
        model.holdFunds(Triple("000001", "1000", "1"))
        awaitShown("¥1000.00")
        // a stale NAV twice the stand-in's: the card shows twice the value until the refresh
        compose.runOnIdle { model.funds[0] = model.funds[0].copy(lastNav = String.format(Locale.US, "%.4f", standInNav("000001") * 2)) }
        awaitShown("¥2000.00")
        // The fund list is the node with a scroll-to-index action, and a downward swipe on it
        // starts the refresh.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        awaitGone("¥2000.00")
        // After the refresh, the card and the total both show 1000.00 again.
        assertEquals(2, compose.onAllNodesWithText("¥1000.00").fetchSemanticsNodes().size)
    }

    @Test
    fun indexBoardExpandsManagesIndicesAndOpensAnIndexPage() {
        // Names of every quote of the index type, in data order, which the expanded board must
        // show in full.
        val indices = standInData.getAsJsonArray("quotes").map { it.asJsonObject }.filter { it["type"].asString == "指数" }.map { it["name"].asString }
        advance(400) // the start's refresh waits 350 ms after the first frame
        awaitShown("上证指数")
        // While collapsed, fewer than all of the indices are shown.
        assertTrue(indices.count { shown(it) } < indices.size) // collapsed: one row that scrolls sideways
        compose.onNodeWithContentDescription("展开全部指数").performClick()
        // Expanded, every index name is shown.
        assertEquals(indices, indices.filter { shown(it) })

        compose.onNodeWithContentDescription("\u7ba1\u7406\u6307\u6570").performClick()
        compose.onAllNodesWithContentDescription("\u5220\u9664")[0].performClick() // the first row: 上证指数
        compose.onNodeWithText("\u5b8c\u6210").performClick()
        // Once the manager closes, the removed row is gone from the board.
        awaitGone("上证指数")

        compose.onNodeWithContentDescription("\u7ba1\u7406\u6307\u6570").performClick()
        // The manager's scrollable list, limited to the dialog so the board behind it is not
        // matched.
        val managerList = compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()))
        // Scrolls until the node that is clicked after the fields are filled has been composed.
        managerList.performScrollToNode(hasText("\u6dfb\u52a0\u6307\u6570"))
        compose.onAllNodesWithContentDescription("\u6dfb\u52a0")[0].performClick() // the only preset: 上证指数
        // Scrolled again, because the click just above changed the list's contents.
        managerList.performScrollToNode(hasText("\u6dfb\u52a0\u6307\u6570"))
        // The first field takes the secid and the second the display name.
        fields()[0].performTextInput("1.600519")
        fields()[1].performTextInput("茅台")
        // a row touched before an add drags against the list after it: 标普500 goes below the new 茅台
        val sp500 = compose.onNode(hasText("标普500") and hasAnyAncestor(isDialog()))
        sp500.performClick()
        compose.onNodeWithText("\u6dfb\u52a0\u6307\u6570").performClick()
        // Six moves of 10 dp drag the row 60 dp down, past the newly added entry.
        sp500.performTouchInput { down(center); repeat(6) { moveBy(Offset(0f, 10.dp.toPx())) }; up() }
        // Only enabled configs count: the last two must be the new secid and then 100.SPX, the
        // dragged row.
        assertEquals(listOf("1.600519", "100.SPX"), model.indexConfigs.filter { it.enabled }.takeLast(2).map { it.secid })
        compose.onNodeWithText("\u5b8c\u6210").performClick()
        awaitShown("上证指数")
        awaitShown("茅台", substring = true) // the quote may carry its own name (贵州茅台)
        // A change of 1.23 must be shown with two decimals and a percent sign.
        compose.onNodeWithText(String.format(Locale.US, "%.2f%%", 1.23), substring = true).assertExists()

        compose.onNodeWithText("深证成指").performClick()
        // Tapping an index opens its quote page in a WebView; the shadow records the loaded URL,
        // which must end with that index's secid, 0.399001.
        assertEquals("https://quote.eastmoney.com/unify/r/0.399001", shadowOf(findWebView()).lastLoadedUrl)
    }

    @Test
    fun customOrderFollowsALongPressDrag() {
        model.holdFunds(Triple("000001", "1000", "1"), Triple("000032", "2000", "1"), Triple("110022", "3000", "1"))
        awaitShownFund("110022")
        // 64 dp in pixels at the test density. The drag covers 1.1 times this in four equal moves,
        // about 70 dp, which moves the first card one place down.
        val stepPx = with(compose.density) { 64.dp.toPx() }
        card("000001").performTouchInput {
            down(center)
            // Holds the press for 1000 ms before moving, so the gesture counts as a long press and
            // starts the drag.
            advanceEventTime(1000)
            repeat(4) { moveBy(Offset(0f, stepPx * 1.1f / 4)) }
            up()
        }
        compose.waitForIdle()
        // The dragged 000001 now sits between 000032 and 110022.
        assertTrue(top("000032") < top("000001") && top("000001") < top("110022"))
        // A new view model returns the same order, so the custom order persisted.
        assertEquals(listOf("000032", "000001", "110022"), newViewModel().visibleFunds().map { it.code })
    }

    @Test
    fun searchIgnoresAnEmptyQueryReportsAnUnknownCodeAndAddsBySharesAndCost() {
        openSearchAndType("HXCZ")
        awaitShownFund("000001")
        // Clearing the query must remove the earlier result.
        openSearchAndType("")
        compose.onNodeWithText(name("000001")).assertDoesNotExist()
        compose.onNodeWithText("添加").performClick()
        compose.waitForIdle()
        // With an empty query, the add button opens no dialog and posts no message.
        assertTrue(!model.showAddDialog.value && model.userMessage.value == null)

        openSearchAndType("999999")
        compose.onNodeWithText("添加").performClick()
        awaitShown("未找到对应基金，请检查基金代码或名称")
        // An unknown code shows the not-found message and opens no dialog.
        assertTrue(!model.showAddDialog.value)

        openSearchAndType("000032")
        compose.onNodeWithText("添加").performClick()
        awaitShown("\u6309\u4efd\u989d")
        compose.onNodeWithText("\u6309\u4efd\u989d").performClick()
        fields()[0].performTextInput("500")
        fields()[1].performTextInput("1.05")
        compose.onNodeWithText("\u786e\u8ba4\u6dfb\u52a0").performClick()
        // The value is shares times the current NAV: 500 × NAV.
        awaitShown("¥${money(500 * standInNav("000032"))}")
        // The cost is 500 shares × 1.05 = 525.00.
        compose.onNodeWithText("¥525.00").assertExists()
    }

    /**
     * Searches the window's view tree depth first for the first WebView, on the main thread once
     * idle; the !! fails the test if none exists.
     */
    private fun findWebView(): WebView = compose.runOnIdle {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(compose.activity.window.decorView)!!
    }
}
