/*
 * Drives FundViewModel through its home and detail jobs and through the backtest, with every
 * network call answered by the StandIns servers that the rule chain starts. Each test builds a
 * ViewModel with newViewModel() and waits on the main looper with awaitUntil, or moves the looper
 * clock with advance. A persisted setting is checked by building a second ViewModel, which must
 * read back what the first one stored. Expected figures are read from the same data file the
 * servers serve, so the tests hold for whatever numbers that file contains.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.utils.FundEstimationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The branches under the home and detail jobs (refresh, the index board, the intraday estimate) that no screen test
 * takes, and the backtest, which has no screen: through the ViewModel, against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class FundViewModelHomeTest {
    /**
     * The StandIns servers start first, and the factory's cached Application is cleared inside
     * them. Every newViewModel() call in the test then binds to this test's Application and its
     * own preferences.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @Test
    fun refreshesOneFundAndTheRestOnTheInterval() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""), Triple("110022", "1000", ""))
        // Every held fund's lastNav is reset to 1.0 so a later refresh shows up as a change. The
        // list is then cleared and refilled in place, which keeps the same list object the
        // ViewModel reads.
        val stale = vm.funds.map { it.copy(lastNav = "1.0") }
        vm.funds.clear(); vm.funds.addAll(stale)
        // Only the named fund is fetched, so the other fund must still hold the reset 1.0 once
        // this one shows its served NAV.
        vm.refreshFundByCode("000001")
        awaitUntil { vm.getFund("000001")!!.lastNav.toDouble() == standInNav("000001") }
        assertEquals("1.0", vm.getFund("110022")!!.lastNav)

        // With a 2-second interval, advancing the looper clock by 2100 ms passes one due tick of
        // the auto refresh, which fetches the fund left untouched above. A second ViewModel
        // reading 2 proves the interval was persisted.
        vm.setRefreshIntervalSeconds(2)
        advance(2_100)
        awaitUntil { vm.getFund("110022")!!.lastNav.toDouble() == standInNav("110022") }
        assertEquals(2, newViewModel().refreshIntervalSeconds.value)
    }

    @Test
    fun aBareIndexCodeGetsItsMarketAndTheIndexOrderIsKept() {
        val vm = newViewModel()
        // A code given without a market prefix is stored as secid 1.000905, and the newly added
        // index starts enabled.
        vm.addIndexConfig("000905", "")
        assertTrue(vm.indexConfigs.single { it.secid == "1.000905" }.enabled)
        // The enabled secids, reversed, are saved as the new order. A fresh ViewModel must list
        // them the same way, so the order survives a restart.
        val reversed = vm.indexConfigs.filter { it.enabled }.map { it.secid }.reversed()
        vm.updateEnabledIndexOrder(reversed)
        assertEquals(reversed, newViewModel().indexConfigs.filter { it.enabled }.map { it.secid })
    }

    @Test
    fun intradayEstimateIsFetchedWhenOnAndClearedWhenOff() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""))
        // Enabling goes through a request and then a risk confirmation, in that order. The wait
        // needs loading to be over and a non-blank estimate on the fund.
        vm.requestSetFundEstimationEnabled(true)
        vm.confirmFundEstimationRisk()
        awaitUntil { !vm.loading.value && vm.getFund("000001")!!.estimate.isNotBlank() }
        assertTrue(newViewModel().fundEstimationEnabled.value)

        // Turning estimation off needs no confirmation: the flag drops at once, the fund's
        // estimate is blanked, and the holding's value stays at the 1000 it was entered with.
        vm.requestSetFundEstimationEnabled(false)
        assertFalse(vm.fundEstimationEnabled.value)
        assertEquals("", vm.getFund("000001")!!.estimate)
        assertEquals(1000.0, vm.getHolding("000001")!!.currentValue, 1e-6)

        // a STAR 50 fund follows 科创50, not 上证50 through the "50etf" in its name
        val star50 = FundEntry("011612", "华夏科创50ETF联接A", "指数型-股票", lastNav = "1.0000")
        // There are two index quotes, at +1.00% and +3.00%. From lastNav 1.0000 the expected
        // 1.0300 is 1.0000 × 1.03, so the estimate must follow the +3.00% quote and ignore the
        // +1.00% one.
        val quotes = listOf("1.000016" to "+1.00%", "1.000688" to "+3.00%").map { (secid, percent) ->
            IndexData(secid, secid, "", "", percent, true, "")
        }
        assertEquals("1.0300" to "+3.00%", FundEstimationUtils.estimateFundByIndices(star50, quotes))
    }

    @Test
    fun backtestFollowsTheCumulativeNav() {
        val vm = newViewModel()
        // runBlocking calls the suspend functions from the test thread. runBacktest invests 10
        // 000, and previewBacktest runs over the same fund's history.
        val result = kotlinx.coroutines.runBlocking { vm.runBacktest("000001", 10_000.0) }!!
        val preview = kotlinx.coroutines.runBlocking { vm.previewBacktest("000001") }!!
        assertFalse(result.needsRealDataConfirm)
        // The reported final value must equal the last point of the value series.
        assertEquals(result.points.last().value, result.finalValue, 1e-9)
        // the same history scaled: 1000 in the preview grows as 10000 does
        assertEquals(result.finalValue / 10, preview.finalValue, 1e-6)
        // returnPercent is the gain over 10 000 as a percentage. For example, a final value of 12
        // 000 gives (12 000 − 10 000) / 100 = 20.
        assertEquals((result.finalValue - 10_000) / 100, result.returnPercent, 1e-9)
        // A positive drawdown requires the served history to fall from a peak at least once.
        assertTrue(result.maxDrawdown > 0.0)
    }
}
