/*
 * Runs FundRepository jobs under Robolectric, with StandInsRule applied before each test and
 * StandInData loaded lazily to supply expected values. Each test calls one repository method and
 * recomputes the expected result from the same data. The helpers here, together with fmt2 and
 * fmt4, round and format those values to the precision the repository returns. Some tests then
 * read ApiRuntimeConfig.statusSnapshot to check which source answered and why a request failed.
 */
package com.example.fundtracker

import com.example.fundtracker.data.api.ApiCapability
import com.example.fundtracker.data.api.ApiCatalog
import com.example.fundtracker.data.api.ApiRuntimeConfig
import com.example.fundtracker.model.AiErrorType
import com.example.fundtracker.model.AiImportException
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundPerformanceRange
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.IndexConfig
import com.example.fundtracker.model.WatchFundChangeSource
import com.example.fundtracker.model.WatchItemType
import com.example.fundtracker.stubs.StandInData
import com.example.fundtracker.stubs.fmt2
import com.example.fundtracker.stubs.fmt4
import com.example.fundtracker.stubs.lastWeekday
import com.example.fundtracker.stubs.today
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

/** The repository's jobs as the ViewModel calls them, against the stand-ins; expectations come from their data file. */
@RunWith(RobolectricTestRunner::class)
class FundRepositoryTest {
    @get:Rule
    val standIns = StandInsRule()

    // built in the test body, after the rule has pointed the JVM at the stand-ins
    private val repository by lazy { FundRepository() }
    private val data by lazy { StandInData.load() }

    /**
     * This formats with an explicit sign, two decimals and a percent sign in Locale.US, so 1.234
     * gives +1.23% and -0.5 gives -0.50%, whatever the default locale is.
     */
    private fun signedPercent(value: Double) = String.format(Locale.US, "%+.2f%%", value)

    /** (date, value) of the series the servers publish, oldest first, at the precision they write. */
    private fun cumulativeNavs(code: String) = data.fund(code)!!.let { fund ->
        fund.navHistory().map { it.date.toString() to fmt4(it.value + fund.cumOffset).toDouble() }
    }

    /**
     * For a series ending on day D, this returns the latest entry dated no later than D minus one
     * year, so a missing exact day falls back to the nearest earlier one. The ISO date strings
     * compare correctly as text, and if no entry is that old, last throws.
     */
    private fun yearBase(series: List<Pair<String, Double>>) =
        series.last { it.first <= LocalDate.parse(series.last().first).minusYears(1).toString() }

    @Test
    fun fundSearchFindsCodesNamesAndPinyinThenFallsBackToTheBuiltInList() = runBlocking {
        // single() also asserts that an exact code search yields exactly one result.
        val byCode = repository.searchFunds("110022").single()
        assertEquals("易方达消费行业股票" to "股票型", byCode.shortName to byCode.fundType)
        // The year change must be a signed percent with two decimals, the same shape signedPercent
        // writes.
        assertTrue(byCode.yearChange.matches(Regex("[+-]\\d+\\.\\d{2}%")))
        assertEquals(
            data.funds.filter { it.name.contains("华夏") }.map { it.code }.toSet(),
            repository.searchFunds("华夏").map { it.code }.toSet()
        )
        // A query of pinyin initials must resolve to a single code.
        assertEquals(listOf("000001"), repository.searchFunds("hxcz").map { it.code })
        // no server knows 银河: the built-in fund list answers
        val offline = repository.searchFunds("银河")
        assertEquals(FundDatabase.search("银河").map { it.code }, offline.map { it.code })
        // Every result must be tagged local, which shows that the built-in list answered rather
        // than a server.
        assertTrue(offline.isNotEmpty() && offline.all { it.source == "local" })
    }

    @Test
    fun importedNamesResolveOnlyToAClearBestMatch() {
        val results = listOf(
            FundSearchResult("000001", "华夏成长混合", "华夏成长证券投资基金"),
            FundSearchResult("000031", "华夏全球股票", "华夏全球精选股票型证券投资基金")
        )
        // An exact match on the short name is chosen.
        assertEquals("000001", repository.bestFundNameMatch("华夏成长混合", results)?.code)
        // too short to score, and two equally good share classes: no guess
        assertNull(repository.bestFundNameMatch("华夏", results))
        val twins = listOf(FundSearchResult("1", "华夏成长混合A", ""), FundSearchResult("2", "华夏成长混合C", ""))
        // Names that differ only in the trailing share-class letter tie, so no code is returned.
        assertNull(repository.bestFundNameMatch("华夏成长混合", twins))
    }

    @Test
    fun estimateMergesTheRealtimeFigureWithTheLatestNav() = runBlocking {
        val history = data.fund("000001")!!.navHistory()
        // The NAV is expected to be dated on the last weekday before today.
        val navDate = lastWeekday(today().minusDays(1)).toString()
        val estimate = repository.fetchEstimate("000001", true)!!
        assertEquals(fmt4(history.last().value) to navDate, estimate.lastNav to estimate.navDate)
        val change = estimate.change.removeSuffix("%").toDouble()
        // The estimate must equal lastNav × (1 + change/100) within 2e-4, which allows for
        // four-decimal rounding; for example, lastNav 1.0000 with +1.50% gives 1.0150.
        assertEquals(estimate.lastNav.toDouble() * (1 + change / 100), estimate.estimate.toDouble(), 2e-4)
        assertEquals(estimate.change, estimate.estimateChange)
        assertTrue(estimate.time.startsWith(lastWeekday(today()).toString()))
        val navChange = (history.last().value / history.last().previous - 1) * 100
        // prevChange is the latest NAV against the previous one as a percent; the 0.006 tolerance
        // allows for rounding in the two-decimal string.
        assertEquals(navChange, estimate.prevChange.removeSuffix("%").toDouble(), 0.006)

        // with estimation off only the official NAV is asked for
        val navOnly = repository.fetchEstimate("000001", false)!!
        // An empty estimate string is how the result signals that no realtime figure was fetched.
        assertEquals("" to estimate.lastNav, navOnly.estimate to navOnly.lastNav)
        assertEquals(estimate.prevChange, navOnly.change)
    }

    @Test
    fun aRejectedBodyMovesOnToTheFallbackAndTheAnsweringSourceIsRecorded() = runBlocking {
        // 000031 has no realtime estimate: the script host's empty answer fails the validator, the mobile API answers
        val qdii = repository.fetchEstimate("000031", true)!!
        assertEquals("", qdii.estimate)
        assertEquals(fmt4(data.fund("000031")!!.navHistory().last().value), qdii.lastNav)
        val answered = ApiRuntimeConfig.statusSnapshot().getValue(ApiCapability.FUND_REALTIME_ESTIMATE)
        assertTrue(answered.success)
        // The recorded source is entry 1 of the catalogue list, the one that answered, not entry
        // 0, whose body was rejected.
        assertEquals(ApiCatalog.realtimeEstimate("000031")[1].name, answered.sourceName)

        // a code no source knows: every body is rejected and the last source's reason is kept
        assertNull(repository.fetchEstimate("999999", true))
        val failed = ApiRuntimeConfig.statusSnapshot().getValue(ApiCapability.FUND_REALTIME_ESTIMATE)
        assertFalse(failed.success)
        // When every source fails, the status keeps the last source tried along with its reason.
        assertEquals(ApiCatalog.realtimeEstimate("999999").last().name, failed.sourceName)
        assertEquals("返回数据为空或格式不匹配", failed.message)
    }

    @Test
    fun navHistoryComesOldestFirstOverEveryPageAndFeedsReturnsAndCharts() = runBlocking {
        val expected = cumulativeNavs("000001")
        assertTrue(expected.size > 1000) // more than one page of 1000 rows
        val history = repository.getCachedDailyHistory("000001")
        assertEquals(expected.map { it.first }, history.map { it.date })
        // Cumulative values are compared after the same fmt4 rounding used to build the
        // expectation, within 1e-9.
        assertEquals(expected.last().second, history.last().cumulative, 1e-9)

        val base = yearBase(expected)
        // The year return is (latest cumulative / base − 1) × 100; for example, 2.2 over a base of
        // 2.0 gives 10.0.
        val yearReturn = (expected.last().second / base.second - 1) * 100
        val chart = repository.fetchFundPerformanceSeries("000001").single { it.range == FundPerformanceRange.YEAR_1 }.points
        // The one-year chart must start on the same base date that yearBase picks.
        assertEquals(base.first, chart.first().date)
        assertEquals(yearReturn.toFloat(), chart.last().returnPercent, 1e-3f)
        // The watch-list quote must report the same return, formatted by signedPercent.
        assertEquals(signedPercent(yearReturn), repository.fetchWatchFundQuote("000001", "").returns.year)
    }

    @Test
    fun listedFundsAreQuotedOnTheExchangeWithTheirPremium() = runBlocking {
        // Quote keys put a market number and a dot before the code, so 510300 is looked up as
        // 1.510300 and 163402 as 0.163402.
        val etf = data.quote("1.510300")!!
        val quote = repository.fetchListedFundQuote("510300")!!
        assertEquals(listOf(etf.name, signedPercent(etf.pct), today().toString()), listOf(quote.name, quote.change, quote.time))
        assertEquals(signedPercent(data.quote("0.163402")!!.pct), repository.fetchListedFundQuote("163402")?.change)
        // 000001 has no exchange quote in the data, so null is expected.
        assertNull(repository.fetchListedFundQuote("000001"))

        val watched = repository.fetchWatchFundQuote("510300", "")
        val nav = fmt4(data.fund("510300")!!.navHistory().last().value).toDouble()
        assertEquals(WatchFundChangeSource.MARKET to quote.change, watched.dailyChangeSource to watched.dailyChange)
        // The premium is (market price − NAV) / NAV × 100; for example, a price of 4.10 against a
        // NAV of 4.00 gives +2.50%.
        assertEquals(signedPercent((etf.price - nav) / nav * 100), watched.premiumRate)
    }

    @Test
    fun indexQuotesFollowTheEnabledConfigs() = runBlocking {
        val indices = repository.fetchMarketIndices(FundDatabase.defaultIndexConfigs)
        // Indices must come back in config order, one per enabled config.
        assertEquals(FundDatabase.defaultIndexConfigs.map { it.secid }, indices.map { it.secid })
        for (index in indices) {
            val quote = data.quote(index.secid)!!
            // Value and change both use two decimals, and the change carries no plus sign, unlike
            // signedPercent.
            assertEquals(String.format(Locale.US, "%.2f", quote.price), index.value)
            assertEquals(String.format(Locale.US, "%.2f%%", quote.pct), index.changePercent)
            assertEquals(quote.pct >= 0, index.isPositive)
            assertTrue(index.status.isNotBlank())
        }
        val oneEnabled = listOf(IndexConfig("100.HSI", "恒生指数"), IndexConfig("1.000001", "上证指数", enabled = false))
        // A disabled config must be skipped entirely rather than returned with empty fields.
        assertEquals(listOf("100.HSI"), repository.fetchMarketIndices(oneEnabled).map { it.secid })
    }

    @Test
    fun intradayEstimateMovesTheNavByTheTrackedIndexPercent() = runBlocking {
        val indices = repository.fetchMarketIndices(FundDatabase.defaultIndexConfigs)
        // Only code, name and lastNav are set; the expected result is built from the quote stored
        // under 1.000300.
        val fund = FundEntry(code = "100038", name = "沪深300指数增强", lastNav = "2.0000")
        val pct = data.quote("1.000300")!!.pct
        // With lastNav 2.0000 and an index change of +1.00, the expected pair is 2.0200 and
        // +1.00%: the price to four decimals and the change through signedPercent.
        assertEquals(String.format(Locale.US, "%.4f", 2.0 * (1 + pct / 100)) to signedPercent(pct),
            repository.estimateFundChange(fund, indices, null))
    }

    @Test
    fun rankingsSortByChangeKeepCoarseSectorsAndCarryTodaysTrend() = runBlocking {
        val stocks = repository.fetchRankings(FundDatabase.MARKET_CN, "stock", "desc")
        // The expected stocks are quotes with a non-empty fs and market 0 or 1, and the ranking
        // must list them by change, largest first.
        val aShares = data.quotes.filter { it.fs.isNotEmpty() && it.market in 0..1 }
        assertEquals(aShares.sortedByDescending { it.pct }.map { it.secid }, stocks.map { it.secid })
        assertEquals(aShares.map { signedPercent(it.pct) }.toSet(), stocks.map { it.changePercent }.toSet())
        // Every ranked row must carry a non-empty trend.
        assertTrue(stocks.all { it.trend.isNotEmpty() })

        val sectors = repository.fetchRankings(FundDatabase.MARKET_CN, "sector", "asc")
        // the ranking-style "board" (昨日…) is not a sector
        val expected = data.quotes.filter { it.market == 90 && !it.name.startsWith("昨日") }.sortedBy { it.pct }
        // The expected sectors are market 90 quotes sorted by ascending change to match asc, so
        // the largest fall comes first.
        assertEquals(expected.map { it.name }, sectors.map { it.name })
    }

    @Test
    fun stockSearchLeadsToKlineReturnsAndTheLatestQuote() = runBlocking {
        // The name search must resolve to exactly one secid.
        val found = repository.searchWatchlist("茅台", WatchItemType.STOCK)
        assertEquals(listOf("1.600519"), found.map { it.secid })
        val stock = data.quote("1.600519")!!
        // Closes are rounded to two decimals before the return is computed, to match the precision
        // of the returned prices.
        val closes = stock.daily().map { it.date.toString() to String.format(Locale.US, "%.2f", it.value).toDouble() }
        val base = yearBase(closes)
        val yearReturn = signedPercent((closes.last().second - base.second) / base.second * 100)
        // The year return uses the same yearBase rule as for funds: (last close − base) / base ×
        // 100.
        assertEquals(yearReturn, repository.fetchWatchSearchYearReturn(found.single()))

        val quote = repository.fetchWatchStockQuote("600519", "1.600519", "")
        assertEquals(listOf(stock.name, String.format(Locale.US, "%.2f", stock.price), signedPercent(stock.pct), yearReturn),
            listOf(quote.name, quote.price, quote.dailyChange, quote.returns.year))
        assertTrue(quote.trend.isNotEmpty())
    }

    @Test
    fun topHoldingsCarryTheirLatestChangeAndAssetsComeFromTheAllocationTable() = runBlocking {
        val fund = data.fund("000001")!!
        val detail = repository.fetchFundPortfolioDetail("000001", false)
        // Holding codes in the data carry a market prefix, and the repository is expected to
        // return only the part after the dot.
        assertEquals(fund.holdings.map { it.first.substringAfter('.') }, detail.topStocks.map { it.code })
        detail.topStocks.zip(fund.holdings).forEach { (stock, holding) ->
            val quote = data.quote(holding.first)!!
            // Each holding triple is (secid, ratio, quarter change), checked against the stock's
            // name, ratio and quarter change, and against the latest change from its quote.
            assertEquals(listOf(quote.name, signedPercent(holding.second), signedPercent(holding.third), signedPercent(quote.pct)),
                listOf(stock.name, stock.holdingRatio, stock.quarterChange, stock.latestChange))
        }
        val assets = detail.assetDistribution
        // Asset shares are fmt2 values followed by a percent sign, read in stock, cash and other
        // order.
        assertEquals(listOf("股票", "现金", "其他").map { fmt2(fund.assets.getValue(it)) + "%" }, listOf(assets.stock, assets.cash, assets.other))
        assertEquals("-", assets.fund) // the table has no fund column
        // The update date is month and day only, two digits each.
        assertTrue(detail.updateDate.matches(Regex("\\d{2}-\\d{2}")))
    }

    @Test
    fun newsFromEveryColumnComesNewestFirstWithItsColumnAndImportance() = runBlocking {
        val items = repository.fetchNews()
        // Newest first means the fewest minutesAgo come first.
        val expected = data.news.sortedBy { it["minutesAgo"].asInt }
        assertEquals(expected.map { it["title"].asString }, items.map { it.title })
        val now = System.currentTimeMillis()
        items.zip(expected).forEach { (item, source) ->
            val column = ApiCatalog.newsFeeds().first { it.url.contains("column=${source["column"].asInt}&") }
            assertEquals(column.name, item.category)
            // Timestamps must fall within two minutes of now minus minutesAgo, which allows for
            // time passing while the test runs.
            assertTrue(abs(now - source["minutesAgo"].asLong * 60_000 - item.timestamp) < 120_000)
            assertTrue(item.url.startsWith("https://"))
        }
        // Importance is decided per item; the two titles checked here are one of each kind.
        assertTrue(items.single { it.title.startsWith("重磅") }.important)
        assertFalse(items.single { it.title.startsWith("国产大模型") }.important)
    }

    @Test
    fun aiImportReadsTheServiceItemsAndTypesItsErrors() = runBlocking {
        val endpoint = data.config.getAsJsonObject("aiScreenshotImport")["endpoint"].asString
        suspend fun send(endpoint: String, text: String) =
            repository.importScreenshotWithAi(endpoint = endpoint, installId = "test-install", compressedBase64 = "", recognizedText = text)
        // Amounts written with thousands separators, such as 10,234.56, must parse to 10234.56,
        // paired with the code on the line above them.
        val items = send(endpoint, "华夏成长混合 000001\n持有金额 10,234.56\n易方达消费行业股票 110022\n5,000.00")
        assertEquals(listOf("000001" to 10234.56, "110022" to 5000.0), items.map { it.code to it.amount })
        assertEquals("华夏成长混合", items.first().name)

        suspend fun errorOf(endpoint: String, text: String) =
            try { send(endpoint, text); null } catch (e: AiImportException) { e.errorType }
        // A blank endpoint is a CONFIG error, empty recognized text is GLM_EMPTY, and a path the
        // server does not know is SERVER.
        assertEquals(AiErrorType.CONFIG, errorOf(" ", "000001"))
        assertEquals(AiErrorType.GLM_EMPTY, errorOf(endpoint, ""))
        assertEquals(AiErrorType.SERVER, errorOf(endpoint.substringBeforeLast('/') + "/missing", "000001"))
    }

    @Test
    fun aiItemsAreReadFromFencedJsonUnderAnyKeySpelling() {
        val body = "```json\n{\"items\":[" +
            "{\"fund_code\":\"基金代码 000001\",\"fund_name\":\"华夏成长混合\",\"holding_amount\":\"¥1,234.50\",\"持有收益\":\"-12.3\",\"confidence\":0.5}," +
            "{\"c\":\"\",\"n\":\"\"}," +
            "{\"n\":\"只有名称\",\"c\":\"12345\"}]}\n```"
        // Keys come under several spellings, including Chinese ones, and values carry labels, a
        // currency sign and separators; 基金代码 000001 must reduce to 000001, and ¥1,234.50 to
        // 1234.5.
        val items = repository.parseAiScreenshotImportItems(body)
        // The entry with both fields blank is dropped, and the entry with a five-digit code is
        // kept with its code emptied, so two items remain.
        assertEquals(listOf("000001", ""), items.map { it.code })
        assertEquals(listOf(1234.5, -12.3, 0.5), items.first().let { listOf(it.amount, it.profit, it.confidence) })
        // The body carries no source key, so the AI tag must be set by the parser itself.
        assertEquals("AI", items.last().source)
    }
}
