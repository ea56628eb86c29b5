package com.example.fundtracker.ui

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.newViewModel
import com.example.fundtracker.ui.navigation.BottomNavItem
import com.example.fundtracker.ui.navigation.BottomNavigation
import com.example.fundtracker.ui.navigation.pageSwipeNavigation
import com.example.fundtracker.ui.screens.NewsScreen
import com.example.fundtracker.ui.screens.NewsWebScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J1 tab switching and J13 news, through the shell's parts as FundTrackerApp joins them: bottom bar with the per-tab
 * reselect counter, swipe paging on the content, NewsScreen and the news_web route. FundTrackerApp itself waits for
 * HomeScreen, MarketScreen and SettingsScreen, so those three routes show a plain label here.
 */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory()).around(ComposeHostActivity())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var nav: NavHostController

    private fun showShell(model: FundViewModel) = compose.setContent {
        nav = rememberNavController()
        val route = nav.currentBackStackEntryAsState().value?.destination?.route ?: BottomNavItem.Home.route
        var newsTabTrigger by remember { mutableStateOf(0) }
        Scaffold(bottomBar = {
            BottomNavigation(nav) { item -> if (item == BottomNavItem.News) newsTabTrigger += 1 }
        }) { innerPadding ->
            Box(Modifier.fillMaxSize().pageSwipeNavigation(nav, route)) {
                NavHost(nav, startDestination = BottomNavItem.Home.route, modifier = Modifier.fillMaxSize()) {
                    listOf(BottomNavItem.Home, BottomNavItem.Market, BottomNavItem.Settings).forEach { item ->
                        composable(item.route) { Text("page ${item.route}") }
                    }
                    composable(BottomNavItem.News.route) {
                        NewsScreen(model, innerPadding, newsTabTrigger, { url, _ -> nav.navigate("news_web/${Uri.encode(url)}") })
                    }
                    composable("news_web/{encodedUrl}") { entry ->
                        NewsWebScreen(Uri.decode(entry.arguments?.getString("encodedUrl").orEmpty()), innerPadding)
                    }
                }
            }
        }
    }

    private fun route() = compose.runOnIdle { nav.currentDestination?.route }
    private fun tab(label: String) = compose.onNode(hasContentDescription(label) and hasClickAction())
    private fun awaitText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tabsSwitchByTapAndSwipeAndReselectScrollsToTop() {
        showShell(newViewModel())
        tab("行情").performClick()
        assertEquals("market", route())
        compose.onRoot().performTouchInput { swipeLeft() }
        assertEquals("news", route())
        tab("设置").performClick()
        compose.onRoot().performTouchInput { swipeLeft() }
        assertEquals("settings", route())
        // back from any tab lands on 首页: switching tabs never stacks them up
        compose.runOnIdle { nav.popBackStack() }
        assertEquals("home", route())
        compose.onRoot().performTouchInput { swipeRight() }
        assertEquals("home", route())

        tab("资讯").performClick()
        val newest = "央行开展逆回购操作 维护银行体系流动性合理充裕"
        awaitText(newest)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11)
        compose.onNodeWithText(newest).assertDoesNotExist()
        tab("资讯").performClick()
        compose.onNodeWithText(newest).assertIsDisplayed()
    }

    @Test
    fun newsFiltersByImportanceAndCategoryAndOpensAnArticle() {
        val model = newViewModel()
        showShell(model)
        tab("资讯").performClick()
        val important = "央行开展逆回购操作 维护银行体系流动性合理充裕"
        val headline = "三大指数集体收涨 成交额连续放大"
        awaitText(headline)
        compose.onNodeWithText("只看重要").performClick()
        compose.onNodeWithText(headline).assertDoesNotExist()
        compose.onNodeWithText(important).assertIsDisplayed()
        compose.onNodeWithText("重要✓").performClick()

        compose.onNodeWithText("分类筛选").performClick()
        compose.onNodeWithText("头条").performClick()
        compose.onNodeWithText(important).assertDoesNotExist()
        compose.onNodeWithText(headline).performClick()
        assertEquals("news_web/{encodedUrl}", route())
        val url = model.visibleNews().single { it.title == headline }.url
        assertEquals(url, compose.runOnIdle { Uri.decode(nav.currentBackStackEntry!!.arguments!!.getString("encodedUrl")) })
    }
}
