package com.example.fundtracker

import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.WatchItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The index board, market, watchlist and news jobs (J8, J11-J13 of JOBS.md) through the ViewModel. */
@RunWith(RobolectricTestRunner::class)
class FundViewModelMarketTest {
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    private val quotes by lazy { standInData.getAsJsonArray("quotes").map { it.asJsonObject } }
    private fun quote(secid: String) = quotes.first { it["secid"].asString == secid }

    @Test
    fun indexBoardAddsDeletesAndReorders() {
        val vm = newViewModel()
        vm.addIndexConfig("000905", "")
        assertTrue(vm.indexConfigs.single { it.secid == "1.000905" }.enabled)
        awaitUntil { vm.visibleHomeIndices().any { it.secid == "1.000905" } }
        val index = vm.visibleHomeIndices().single { it.secid == "1.000905" }
        assertEquals(quote("1.000905")["name"].asString, index.name)
        assertEquals(quote("1.000905")["price"].asDouble, index.value.toDouble(), 1e-6)

        vm.deleteIndexConfig("1.000905")
        assertFalse(vm.indexConfigs.single { it.secid == "1.000905" }.enabled)
        assertTrue(vm.availableIndexCandidates().any { it.secid == "1.000905" })

        val reversed = vm.indexConfigs.filter { it.enabled }.map { it.secid }.reversed()
        vm.updateEnabledIndexOrder(reversed)
        assertEquals(reversed, newViewModel().indexConfigs.filter { it.enabled }.map { it.secid })
    }

    @Test
    fun marketDataLoadsIndicesAndRankingsPerType() {
        val vm = newViewModel()
        vm.loadMarketData(FundDatabase.MARKET_CN)
        awaitUntil { vm.marketIndexDataMap[FundDatabase.MARKET_CN] != null && vm.rankingsMap[FundDatabase.MARKET_CN] != null }
        val indices = vm.marketIndexDataMap.getValue(FundDatabase.MARKET_CN)
        assertEquals(FundDatabase.marketIndices.getValue(FundDatabase.MARKET_CN).toSet(), indices.map { it.secid }.toSet())
        indices.forEach { assertEquals(quote(it.secid)["price"].asDouble, it.value.toDouble(), 1e-6) }
        val sectors = quotes.filter { it["type"].asString == "板块" }.map { it["name"].asString }
        assertTrue(vm.rankingsMap.getValue(FundDatabase.MARKET_CN).all { it.name in sectors })

        vm.toggleMarketRankingType()
        assertEquals("stock", vm.rankingType.value)
        vm.rankingsMap.clear()
        vm.refreshMarketData(true)
        awaitUntil { vm.rankingsMap[FundDatabase.MARKET_CN] != null && !vm.rankingsLoading.value }
        val cnStocks = quotes.filter { it["type"].asString in setOf("沪A", "深A", "京A") }.map { it["name"].asString }
        assertTrue(vm.rankingsMap.getValue(FundDatabase.MARKET_CN).all { it.name in cnStocks })
    }

    @Test
    fun watchlistSearchAddMoveSortAndFilter() {
        val vm = newViewModel()
        vm.holdFunds(Triple("000001", "1000", ""))
        // each add refreshes the quotes: waiting for each keeps an older refresh from landing last
        awaitUntil { vm.watchFundQuotes.singleOrNull()?.nav != "--" }
        vm.updateWatchSearch("110022")
        advance(500)
        awaitUntil { vm.watchSearchResults.any { it.code == "110022" } }
        vm.addWatchlistItem(vm.watchSearchResults.first { it.code == "110022" })
        awaitUntil { vm.watchFundQuotes.size == 2 && vm.watchFundQuotes.all { it.nav != "--" } }
        vm.setWatchSearchType(WatchItemType.STOCK)
        vm.updateWatchSearch("600519")
        advance(500)
        awaitUntil { vm.watchSearchResults.any { it.code == "600519" } }
        vm.addWatchlistItem(vm.watchSearchResults.first { it.code == "600519" })
        awaitUntil { vm.watchStockQuotes.singleOrNull()?.price?.toDoubleOrNull() != null }
        assertEquals(standInNav("110022"), vm.watchFundQuotes.single { it.code == "110022" }.nav.toDouble(), 1e-6)
        assertEquals(quote("1.600519")["price"].asDouble, vm.watchStockQuotes.single().price.toDouble(), 1e-6)

        val keys = vm.visibleWatchFundQuotes().map { it.code }
        assertEquals(listOf("000001", "110022"), keys)
        vm.moveVisibleWatchItem(WatchItemType.FUND, "000001", keys, 1)
        assertEquals(listOf("110022", "000001"), vm.visibleWatchFundQuotes().map { it.code })
        assertEquals(listOf("110022", "000001"), newViewModel().watchlistItems.filter { it.type == WatchItemType.FUND }.map { it.code })

        vm.toggleWatchSort("daily")
        val byDaily = vm.watchFundQuotes.sortedByDescending { it.dailyChange.removeSuffix("%").toDouble() }.map { it.code }
        assertEquals(byDaily, vm.visibleWatchFundQuotes().map { it.code })

        vm.setWatchFundHeldOnly(true)
        assertEquals(listOf("000001"), vm.visibleWatchFundQuotes().map { it.code })
        assertTrue(newViewModel().watchFundHeldOnly.value)
    }

    @Test
    fun newsFeedFiltersByCategoryAndImportance() {
        val vm = newViewModel()
        vm.refreshNews()
        awaitUntil { vm.newsItems.isNotEmpty() && !vm.newsLoading.value }
        val news = standInData.getAsJsonArray("news").map { it.asJsonObject }
        assertEquals(news.map { it["title"].asString }.toSet(), vm.newsItems.map { it.title }.toSet())
        assertEquals(news.sortedBy { it["minutesAgo"].asInt }.map { it["title"].asString }, vm.visibleNews().map { it.title })

        vm.toggleNewsCategory("要闻")
        assertEquals(news.filter { it["column"].asInt == 345 }.map { it["title"].asString }.toSet(), vm.visibleNews().map { it.title }.toSet())
        assertEquals(setOf("要闻"), newViewModel().newsCategoryFilters.value)
        vm.toggleNewsCategory("要闻")
        vm.toggleNewsImportant()
        val important = vm.visibleNews()
        assertTrue(important.isNotEmpty() && important.size < vm.newsItems.size && important.all { it.important })
    }
}
