/*
 * Drives MainActivity through the compose test rule, against the StandIns servers and a portfolio
 * written into preferences before launch. The chain at order 0 starts the servers, clears the
 * cached factory and writes the snapshot. All of this happens before the compose rule at order 1
 * launches the activity, so the snapshot is the app's starting state. The ViewModel is fetched
 * from the activity, so tests read the same instance the screens use.
 */
package com.example.fundtracker.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.MainActivity
import com.example.fundtracker.R
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.advance
import com.example.fundtracker.app
import com.example.fundtracker.newViewModel
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.standInFund
import com.example.fundtracker.standInNav
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * Start, tabs by tap and swipe, reselect-to-top, back, and the news feed, through MainActivity against the stand-ins.
 * Each test starts with a portfolio saved by an earlier run: 1000 shares of 000001 whose NAV was never fetched.
 */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private class SavedPortfolio : ExternalResource() {
        override fun before() {
            // The fund is given only its code and name, so its NAV has to come from the startup
            // refresh.
            val snapshot = FundViewModel.PortfolioSnapshot(
                funds = listOf(FundEntry("000001", standInFund("000001")["name"].asString)),
                holdings = listOf(FundHolding("000001", shares = 1000.0, cost = 1.0)),
            )
            // Same preferences file that appPrefs reads. commit writes synchronously, so the
            // snapshot is stored before the activity reads it.
            app.getSharedPreferences("fund_tracker", Context.MODE_PRIVATE).edit()
                .putString("portfolio_snapshot_v1", Gson().toJson(snapshot)).commit()
        }
    }

    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory()).around(SavedPortfolio())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider on the activity returns the instance MainActivity already holds, not a new
     * one.
     */
    private val model: FundViewModel get() = ViewModelProvider(compose.activity)[FundViewModel::class.java]
    /**
     * A click action is also required, so only the tab itself matches and not another node with
     * the same description.
     */
    private fun tab(label: String) = compose.onNode(hasContentDescription(label) and hasClickAction())
    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    // the main looper's clock moves only when told; here it stays short of the first auto refresh (5 s)
    private fun awaitText(text: String) = compose.waitUntil(30_000) { advance(0); shown(text) }

    /** The page on screen, told by what only that page shows. */
    private fun page() = compose.runOnIdle {
        when {
            compose.onAllNodes(hasContentDescription("搜索基金")).fetchSemanticsNodes().isNotEmpty() -> "home"
            shown("自选基金") || shown("沪深京") -> "market"
            shown("只看重要") -> "news"
            shown("识别持仓截图") -> "settings"
            else -> "?"
        }
    }

    @Test
    fun startsOnHomeAndTheStartupRefreshFillsTheIndicesAndTheSavedFunds() {
        compose.onNodeWithText(app.getString(R.string.app_name)).assertIsDisplayed()
        listOf("首页", "行情", "资讯", "设置").forEach { tab(it).assertIsDisplayed() }
        assertEquals("home", page())
        // the index board and the saved fund's value come from the stand-in once the first frame is drawn
        advance(400)
        awaitText(String.format(Locale.US, "%.2f", 3336.5))
        // The expected value is 1000 shares × the served NAV, formatted with the yuan sign in the
        // Chinese locale. The stored lastNav must then carry four decimals.
        val value = String.format(Locale.CHINA, "¥%.2f", 1000 * standInNav("000001"))
        awaitText(value)
        assertEquals(String.format(Locale.US, "%.4f", standInNav("000001")), model.getFund("000001")!!.lastNav)
    }

    @Test
    fun tabsSwitchByTapAndSwipeAndReselectScrollsToTop() {
        // The tabs run 首页, 行情, 资讯, 设置. A left swipe on 行情 goes to 资讯, and a right swipe on 设置 also
        // lands on 资讯.
        tab("行情").performClick()
        assertEquals("market", page())
        compose.onRoot().performTouchInput { swipeLeft() }
        assertEquals("news", page())
        tab("设置").performClick()
        compose.onRoot().performTouchInput { swipeRight() }
        assertEquals("news", page())
        // back from any tab lands on 首页: switching tabs never stacks them up
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("home", page())

        tab("资讯").performClick()
        val newest = "央行开展逆回购操作 维护银行体系流动性合理充裕"
        awaitText(newest)
        // Scrolling to item 11 takes the newest item off screen. Switching to another tab and back
        // keeps that position, and only tapping 资讯 again while it is selected scrolls back to the
        // top.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11)
        compose.onNodeWithText(newest).assertDoesNotExist()
        // another tab and back: the list is where it was left
        tab("行情").performClick()
        tab("资讯").performClick()
        compose.onNodeWithText(newest).assertDoesNotExist()
        tab("资讯").performClick()
        compose.onNodeWithText(newest).assertIsDisplayed()
    }

    @Test
    fun newsFiltersByImportanceAndCategoryAndOpensAnArticle() {
        tab("资讯").performClick()
        val important = "央行开展逆回购操作 维护银行体系流动性合理充裕"
        val headline = "三大指数集体收涨 成交额连续放大"
        awaitText(headline)
        // 只看重要 hides the headline and keeps the important item, and the chip then reads 重要✓.
        // Tapping it turns the filter off, which is why the headline can be clicked further down.
        compose.onNodeWithText("只看重要").performClick()
        compose.onNodeWithText(headline).assertDoesNotExist()
        compose.onNodeWithText(important).assertIsDisplayed()
        compose.onNodeWithText("重要✓").performClick()

        compose.onNodeWithText("分类筛选").performClick()
        // Choosing the 头条 category hides the important item. A second ViewModel reading {头条} shows
        // the choice was persisted.
        compose.onNodeWithText("头条").performClick()
        compose.onNodeWithText(important).assertDoesNotExist()
        assertEquals(setOf("头条"), newViewModel().newsCategoryFilters.value) // kept after a restart
        compose.onNodeWithText(headline).performClick()
        // The article URL is taken from the ViewModel's visible list. The test then waits until
        // some WebView in the activity's hierarchy has loaded that URL.
        val url = model.visibleNews().single { it.title == headline }.url
        compose.waitUntil(10_000) {
            compose.runOnIdle { webViews().any { shadowOf(it).lastLoadedUrl == url } }
        }
    }

    private fun webViews(): List<WebView> {
        // Walks the view tree depth-first: WebViews are returned, groups are searched child by
        // child, and other views add nothing.
        fun collect(view: android.view.View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
            else -> emptyList()
        }
        return collect(compose.activity.window.decorView)
    }
}
