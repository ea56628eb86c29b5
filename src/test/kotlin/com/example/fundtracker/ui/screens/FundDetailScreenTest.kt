/*
 * Composes FundDetailScreen for one held fund, checks its name and NAV line, and waits for the
 * top-holdings list. It then saves two edits through the screen's text fields. An edited amount
 * must keep the cost. An edited share count must give a value of shares times the NAV from
 * standInNav. Each save is confirmed by polling the model until the holding changes and loading
 * ends.
 */
package com.example.fundtracker.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.awaitUntil
import com.example.fundtracker.holdFunds
import com.example.fundtracker.newViewModel
import com.example.fundtracker.standInFund
import com.example.fundtracker.standInNav
import com.example.fundtracker.ui.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A held fund's detail page shows the stand-in's NAV, chart and top holdings, and saves an edited amount or shares. */
@RunWith(RobolectricTestRunner::class)
class FundDetailScreenTest {
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory()).around(ComposeHostActivityRule())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsTheFundAndSavesAnEditedHolding() {
        val model = newViewModel()
        // holdFunds takes code, amount and cost as strings: an amount of 1000 at a cost of 1.1.
        model.holdFunds(Triple("000001", "1000", "1.1"))
        compose.setContent { FundDetailScreen(rememberNavController(), model, "000001") }

        compose.onNodeWithText(standInFund("000001")["name"].asString).assertExists()
        compose.onNodeWithText("基金净值 ${standInFund("000001")["nav"].asString}", substring = true).assertExists()
        // Top holdings load asynchronously, so this polls for up to 30 seconds until a known
        // holding name appears.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("贵州茅台")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("暂无可用走势数据").assertDoesNotExist() // the performance chart has its points

        // The first text field is the amount; 2000 replaces the held 1000.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("2000")
        // The save button can sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        awaitUntil { model.getHolding("000001")?.currentValue == 2000.0 && !model.loading.value }
        // Cost is per share, so it stays 1.1 when only the amount changes.
        assertEquals(1.1, model.getHolding("000001")!!.cost, 1e-9)

        // edited as shares, the value follows at the NAV
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("500")
        // The second field holds shares, and saving must set shares to 500.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        awaitUntil { model.getHolding("000001")?.shares == 500.0 && !model.loading.value }
        // With a NAV of n the value is 500 × n. For example, n = 1.2 gives 600.0, and the
        // tolerance absorbs floating-point rounding.
        assertEquals(500 * standInNav("000001"), model.getHolding("000001")!!.currentValue, 1e-6)
    }
}
