package com.example.fundtracker

import com.example.fundtracker.model.FundSortOption
import com.example.fundtracker.model.FundTypeFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home page's jobs (J2-J7, J9, J10, J16, J23 of JOBS.md) through the ViewModel, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FundViewModelHomeTest {
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @Test
    fun addsFundWithHoldingByAmountAndWithoutHolding() {
        val vm = newViewModel()
        vm.prepareAddFund("000001")
        awaitUntil { vm.showAddDialog.value }
        assertEquals(standInFund("000001")["name"].asString, vm.pendingFundName.value)
        vm.holdingAmountInput.value = "1000"
        vm.holdingCostInput.value = "1.1"
        vm.confirmAddFund()
        awaitUntil { (vm.getHolding("000001")?.currentValue ?: 0.0) > 0.0 }
        val holding = vm.getHolding("000001")!!
        assertEquals(1000 / standInNav("000001"), holding.shares, 1e-6)
        assertEquals(1000.0, holding.currentValue, 1e-6)
        assertEquals(1.1, holding.cost, 1e-9)

        vm.updateSuggestions("易方达消费")
        advance(600)
        awaitUntil { vm.suggestions.any { it.code == "110022" } }
        vm.selectSuggestion(vm.suggestions.first { it.code == "110022" })
        assertTrue(vm.showAddDialog.value)
        vm.addPendingFundWithoutHolding()
        awaitUntil { vm.getFund("110022") != null && !vm.loading.value }
        assertEquals(0.0, vm.getHolding("110022")!!.shares, 0.0)
        // held funds join the watchlist, and the portfolio is there again after a restart
        assertEquals(listOf("000001", "110022"), vm.watchlistItems.map { it.code })
        assertEquals(listOf("000001", "110022"), newViewModel().funds.map { it.code })
    }

    @Test
    fun totalsAndHoldingAnalysisFollowTheHoldings() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", "1"), Triple("110022", "2000", "4"))
        val shares1 = 1000 / standInNav("000001")
        val shares2 = 2000 / standInNav("110022")
        val cost = shares1 * 1.0 + shares2 * 4.0
        assertEquals(3000.0, vm.totalValue.value, 1e-6)
        assertEquals(cost, vm.totalCost.value, 1e-6)
        assertEquals(3000.0 - cost, vm.totalProfit.value, 1e-6)

        val metrics = vm.getHomeSummaryMetrics()
        assertEquals(listOf(standInFund("000001")["name"].asString), metrics.holdingGains.map { it.name })
        assertEquals(shares1 * (standInNav("000001") - 1.0), metrics.holdingGains.single().value, 1e-6)
        assertEquals(listOf(standInFund("110022")["name"].asString), metrics.holdingLosses.map { it.name })
        assertEquals(shares2 * (standInNav("110022") - 4.0), metrics.holdingLosses.single().value, 1e-6)
    }

    @Test
    fun filtersSortsAndKeepsTheCustomOrder() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "300", ""), Triple("000032", "100", ""), Triple("510300", "200", ""))
        vm.setSelectedFundFilters(setOf(FundTypeFilter.BOND))
        assertEquals(listOf("000032"), vm.visibleFunds().map { it.code })
        vm.setSelectedFundFilters(emptySet())
        vm.setSelectedFundSort(FundSortOption.AMOUNT)
        vm.setSelectedFundSortAscending(false)
        assertEquals(listOf("000001", "510300", "000032"), vm.visibleFunds().map { it.code })
        vm.setSelectedFundSortAscending(true)
        assertEquals(listOf("000032", "510300", "000001"), vm.visibleFunds().map { it.code })

        vm.setSelectedFundSort(FundSortOption.CUSTOM)
        vm.updateVisibleFundCustomOrder(listOf("510300", "000001", "000032"))
        assertEquals(listOf("510300", "000001", "000032"), vm.visibleFunds().map { it.code })
        assertEquals(listOf("510300", "000001", "000032"), newViewModel().visibleFunds().map { it.code })
    }

    @Test
    fun deletesSelectedFundsWithTheirHoldings() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""), Triple("110022", "2000", ""), Triple("000032", "500", ""))
        vm.deleteFunds(setOf("000001", "000032"))
        assertEquals(listOf("110022"), vm.funds.map { it.code })
        assertEquals(listOf("110022"), vm.holdings.map { it.fundCode })
        assertEquals(2000.0, vm.totalValue.value, 1e-6)
        assertEquals("已删除 2 只基金", vm.userMessage.value)
        assertEquals(listOf("110022"), newViewModel().funds.map { it.code })
    }

    @Test
    fun privacyHidesAmountsAcrossRestarts() {
        val vm = newViewModel()
        assertFalse(vm.homeAmountsHidden.value)
        vm.toggleHomeAmountsHidden()
        vm.toggleShowHomePrivacyButton()
        val restarted = newViewModel()
        assertTrue(restarted.homeAmountsHidden.value)
        assertFalse(restarted.showHomePrivacyButton.value)
    }

    @Test
    fun refreshesAllOneFundAndOnTheInterval() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""), Triple("110022", "1000", ""))
        val stale = vm.funds.map { it.copy(lastNav = "1.0") }
        vm.funds.clear(); vm.funds.addAll(stale)
        vm.refreshFundByCode("000001")
        awaitUntil { vm.getFund("000001")!!.lastNav.toDouble() == standInNav("000001") }
        assertEquals("1.0", vm.getFund("110022")!!.lastNav)
        vm.refreshAll()
        awaitUntil { vm.getFund("110022")!!.lastNav.toDouble() == standInNav("110022") }

        vm.funds[0] = vm.funds[0].copy(lastNav = "1.0")
        vm.setRefreshIntervalSeconds(2)
        advance(2_100)
        awaitUntil { vm.getFund("000001")!!.lastNav.toDouble() == standInNav("000001") }
        assertEquals(2, newViewModel().refreshIntervalSeconds.value)
    }

    @Test
    fun detailExtrasAndHoldingEdit() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""))
        vm.loadFundDetailExtras("000001")
        awaitUntil { vm.fundPortfolioDetails["000001"] != null }
        val series = vm.fundPerformanceSeries.getValue("000001")
        assertEquals(6, series.size)
        assertTrue(series.all { it.points.size >= 2 })
        val detail = vm.fundPortfolioDetails.getValue("000001")
        assertEquals(standInFund("000001").getAsJsonArray("holdings").size(), detail.topStocks.size)

        vm.updateHoldingDetails("000001", "", "500", "1.2", "shares")
        awaitUntil { vm.getHolding("000001")!!.shares == 500.0 && !vm.loading.value }
        assertEquals(500 * standInNav("000001"), vm.getHolding("000001")!!.currentValue, 1e-6)
        assertEquals(1.2, vm.getHolding("000001")!!.cost, 1e-9)
    }

    @Test
    fun intradayEstimateNeedsTheRiskAcceptedAndClearsWhenOff() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""))
        vm.requestSetFundEstimationEnabled(true)
        assertTrue(vm.showFundEstimationRiskDialog.value)
        assertFalse(vm.fundEstimationEnabled.value)
        vm.confirmFundEstimationRisk()
        assertTrue(vm.fundEstimationEnabled.value)
        awaitUntil { !vm.loading.value && vm.getFund("000001")!!.estimate.isNotBlank() }
        assertTrue(newViewModel().fundEstimationEnabled.value)

        vm.requestSetFundEstimationEnabled(false)
        assertFalse(vm.fundEstimationEnabled.value)
        assertEquals("", vm.getFund("000001")!!.estimate)
        assertEquals(1000.0, vm.getHolding("000001")!!.currentValue, 1e-6)
    }

    @Test
    fun backupCsvExportedThenImportedRestoresTheHoldings() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", "1.1"), Triple("110022", "2500.5", "3"))
        val csv = vm.exportBackupCsv()

        appPrefs().edit().clear().commit()
        val fresh = newViewModel()
        assertTrue(fresh.funds.isEmpty())
        fresh.importBackupCsv(csv)
        awaitUntil { fresh.userMessage.value == "已导入 2 条持仓" }
        assertEquals(1000.0, fresh.getHolding("000001")!!.currentValue, 1e-6)
        assertEquals(2500.5, fresh.getHolding("110022")!!.currentValue, 1e-6)
        assertEquals(1.1, fresh.getHolding("000001")!!.cost, 1e-9)
        assertEquals(3.0, fresh.getHolding("110022")!!.cost, 1e-9)
    }

    @Test
    fun backtestFollowsTheCumulativeNav() {
        val vm = newViewModel()
        val result = kotlinx.coroutines.runBlocking { vm.runBacktest("000001", 10_000.0) }!!
        val preview = kotlinx.coroutines.runBlocking { vm.previewBacktest("000001") }!!
        assertFalse(result.needsRealDataConfirm)
        assertEquals(result.points.last().value, result.finalValue, 1e-9)
        // the same history scaled: 1000 in the preview grows as 10000 does
        assertEquals(result.finalValue / 10, preview.finalValue, 1e-6)
        assertEquals((result.finalValue - 10_000) / 100, result.returnPercent, 1e-9)
        assertTrue(result.maxDrawdown > 0.0)
    }
}
