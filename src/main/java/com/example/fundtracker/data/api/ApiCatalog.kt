/*
 * Builds the request descriptors for each remote lookup the app makes. Each public function turns
 * a fund code, stock secid or keyword into ApiEndpoint values that carry a capability tag, a
 * display name, a full URL and optional extra headers. Most functions return a primary and a
 * fallback endpoint in that list order, and ApiClient.getText tries them in the order
 * ApiRuntimeConfig gives. Because ApiFetchResult carries the endpoint that answered, callers can
 * tell which URL shape produced the body. The object keeps no state, and the three helpers at the
 * end build browser page links rather than endpoints.
 */
package com.example.fundtracker.data.api

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ApiCatalog {
    /**
     * ApiClient.getText sends this as the User-Agent on every request. An endpoint whose own
     * headers include User-Agent replaces it, because endpoint headers are applied afterwards with
     * header().
     */
    const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/125 Mobile Safari/537.36"

    fun fundSearch(keyword: String): List<ApiEndpoint> {
        // URLEncoder does form encoding, so "a b" becomes "a+b" and non-ASCII text is
        // percent-encoded as UTF-8 bytes. Both endpoints use the same encoded keyword and differ
        // only in the m parameter.
        val k = URLEncoder.encode(keyword, "UTF-8")
        return listOf(
            ApiEndpoint(ApiCapability.FUND_SEARCH, "天天基金搜索", "https://fundsuggest.eastmoney.com/FundSearch/api/FundSearchAPI.ashx?m=1&key=$k"),
            ApiEndpoint(ApiCapability.FUND_SEARCH, "天天基金搜索备用", "https://fundsuggest.eastmoney.com/FundSearch/api/FundSearchAPI.ashx?m=9&key=$k")
        )
    }

    fun realtimeEstimate(code: String): List<ApiEndpoint> {
        // The time is read once, so both URLs in the list carry the same _ value. The code goes
        // into the URLs unencoded, so callers must pass a plain fund code.
        val now = System.currentTimeMillis()
        return listOf(
            ApiEndpoint(
                ApiCapability.FUND_REALTIME_ESTIMATE,
                "天天基金实时估值",
                "https://fundgz.1234567.com.cn/js/$code.js",
                mapOf("Referer" to "https://fundgz.1234567.com.cn/")
            ),
            ApiEndpoint(
                ApiCapability.FUND_REALTIME_ESTIMATE,
                "天天基金移动估值备用",
                "https://fundmobapi.eastmoney.com/FundMNewApi/FundMNFInfo?pageIndex=1&pageSize=1&plat=Android&appType=ttjj&product=EFund&Version=1&deviceid=fundtracker&Fcodes=$code&_=$now",
                mapOf("Referer" to fundDetailPageUrl(code))
            )
        )
    }

    fun latestNetValue(code: String): List<ApiEndpoint> {
        val now = System.currentTimeMillis()
        // Both entries use this same URL with pageSize=1, so only the first row is requested. They
        // differ only in the Referer header, which lets a retry present a different referring
        // page.
        val primaryUrl = "https://api.fund.eastmoney.com/f10/lsjz?fundCode=$code&pageIndex=1&pageSize=1&startDate=&endDate=&_=$now"
        return listOf(
            ApiEndpoint(
                ApiCapability.FUND_LATEST_NAV,
                "天天基金历史净值",
                primaryUrl,
                mapOf("Referer" to "https://fundf10.eastmoney.com/jjjz_$code.html")
            ),
            ApiEndpoint(
                ApiCapability.FUND_LATEST_NAV,
                "天天基金历史净值备用",
                primaryUrl,
                mapOf("Referer" to "https://fund.eastmoney.com/$code.html")
            )
        )
    }

    /**
     * Both entries call the same mobile path. The fallback drops deviceid and uses a different
     * plat value and a different Referer.
     */
    fun watchFundDetail(code: String): List<ApiEndpoint> {
        val now = System.currentTimeMillis()
        return listOf(
            ApiEndpoint(
                ApiCapability.WATCHLIST_FUND_DETAIL,
                "天天基金移动详情",
                "https://fundmobapi.eastmoney.com/FundMNewApi/FundMNFInfo?FCODE=$code&deviceid=fundtracker&plat=Android&product=EFund&version=6.6.6&_=$now",
                mapOf("Referer" to "https://fund.eastmoney.com/$code.html")
            ),
            ApiEndpoint(
                ApiCapability.WATCHLIST_FUND_DETAIL,
                "天天基金移动详情备用",
                "https://fundmobapi.eastmoney.com/FundMNewApi/FundMNFInfo?FCODE=$code&plat=Iphone&product=EFund&version=6.6.6&_=$now",
                mapOf("Referer" to "https://fundf10.eastmoney.com/")
            )
        )
    }

    fun watchFundHistory(code: String): List<ApiEndpoint> {
        val now = System.currentTimeMillis()
        // The primary requests up to 1000 rows in a single page. The fallback calls a different
        // path with pageSize=10000, so the two answers may hold histories of different length.
        val primaryUrl = "https://api.fund.eastmoney.com/f10/lsjz?fundCode=$code&pageIndex=1&pageSize=1000&startDate=&endDate=&_=$now"
        return listOf(
            ApiEndpoint(
                ApiCapability.WATCHLIST_FUND_DETAIL,
                "天天基金历史净值",
                primaryUrl,
                mapOf("Referer" to "https://fundf10.eastmoney.com/jjjz_$code.html")
            ),
            ApiEndpoint(
                ApiCapability.WATCHLIST_FUND_DETAIL,
                "天天基金移动历史净值备用",
                "https://fundmobapi.eastmoney.com/FundMNewApi/FundMNHisNetList?FCODE=$code&pageIndex=1&pageSize=10000&deviceid=fundtracker&version=6.6.6&plat=Android&product=EFund&_=$now",
                mapOf("Referer" to "https://fund.eastmoney.com/$code.html")
            )
        )
    }

    /**
     * Returns a single endpoint, so it must be wrapped in a list before it is passed to
     * ApiClient.getText. pageIndex and pageSize go into the URL unchecked, which means zero or
     * negative values are sent as they are.
     */
    fun watchFundHistoryPage(code: String, pageIndex: Int, pageSize: Int): ApiEndpoint {
        val now = System.currentTimeMillis()
        return ApiEndpoint(
            ApiCapability.WATCHLIST_FUND_DETAIL,
            "天天基金历史净值分页",
            "https://api.fund.eastmoney.com/f10/lsjz?fundCode=$code&pageIndex=$pageIndex&pageSize=$pageSize&startDate=&endDate=&_=$now",
            mapOf("Referer" to "https://fundf10.eastmoney.com/jjjz_$code.html")
        )
    }

    fun watchFundMarketQuote(secids: String): List<ApiEndpoint> {
        // secids is inserted verbatim, without URL encoding. The two endpoints differ only in
        // path.
        val query = "fltt=2&secids=$secids&fields=f12,f13,f14,f2,f3,f124"
        return listOf(
            ApiEndpoint(ApiCapability.WATCHLIST_FUND_DETAIL, "东方财富场内基金行情", "https://push2.eastmoney.com/api/qt/ulist.np/get?$query"),
            ApiEndpoint(ApiCapability.WATCHLIST_FUND_DETAIL, "东方财富场内基金行情备用", "https://push2.eastmoney.com/api/qt/ulist/get?$query")
        )
    }

    /**
     * The two entries point at different paths with different query parameters, so a parser should
     * check ApiFetchResult.endpoint to know which one answered.
     */
    fun fundPortfolioPositions(code: String): List<ApiEndpoint> {
        val now = System.currentTimeMillis()
        return listOf(
            ApiEndpoint(ApiCapability.FUND_PORTFOLIO_DETAIL, "天天基金持仓移动端", "https://fundmobapi.eastmoney.com/FundMNewApi/FundMNInverstPosition?FCODE=$code&deviceid=fundtracker&plat=Android&product=EFund&version=6.6.6&_=$now", mapOf("Referer" to "https://fund.eastmoney.com/$code.html")),
            ApiEndpoint(ApiCapability.FUND_PORTFOLIO_DETAIL, "天天基金持仓 F10", "https://fundf10.eastmoney.com/FundArchivesDatas.aspx?type=jjcc&code=$code&topline=10&year=&month=&rt=$now", mapOf("Referer" to "https://fundf10.eastmoney.com/ccmx_$code.html"))
        )
    }

    /**
     * The fallback here is the same mobile positions path that fundPortfolioPositions uses. It has
     * plat=Iphone, no deviceid, and a fund-page Referer.
     */
    fun fundAssetAllocation(code: String): List<ApiEndpoint> {
        val now = System.currentTimeMillis()
        return listOf(
            ApiEndpoint(ApiCapability.FUND_PORTFOLIO_DETAIL, "天天基金资产配置 F10", "https://fundf10.eastmoney.com/FundArchivesDatas.aspx?type=zcpz&code=$code&rt=$now", mapOf("Referer" to "https://fundf10.eastmoney.com/zcpz_$code.html")),
            ApiEndpoint(ApiCapability.FUND_PORTFOLIO_DETAIL, "天天基金持仓移动端备用", "https://fundmobapi.eastmoney.com/FundMNewApi/FundMNInverstPosition?FCODE=$code&plat=Iphone&product=EFund&version=6.6.6&_=$now", mapOf("Referer" to "https://fund.eastmoney.com/$code.html"))
        )
    }

    fun marketIndices(secids: String): List<ApiEndpoint> {
        val query = "fltt=2&secids=$secids&fields=f12,f13,f14,f2,f3,f4"
        return listOf(
            ApiEndpoint(ApiCapability.MARKET_INDICES, "东方财富批量行情", "https://push2.eastmoney.com/api/qt/ulist.np/get?$query"),
            ApiEndpoint(ApiCapability.MARKET_INDICES, "东方财富批量行情备用", "https://push2.eastmoney.com/api/qt/ulist/get?$query")
        )
    }

    fun marketRankings(fsType: String, sortOrder: String): List<ApiEndpoint> {
        // Always asks for page 1 (pn=1) with 20 rows (pz=20). sortOrder fills po and fsType fills
        // fs, and neither is encoded.
        val query = "pn=1&pz=20&po=$sortOrder&np=1&fltt=2&invt=2&fid=f3&fs=$fsType&fields=f12,f13,f14,f2,f3,f4"
        return listOf(
            ApiEndpoint(ApiCapability.MARKET_RANKINGS, "东方财富行情排行", "https://push2.eastmoney.com/api/qt/clist/get?$query"),
            ApiEndpoint(ApiCapability.MARKET_RANKINGS, "东方财富行情排行备用", "https://push2his.eastmoney.com/api/qt/clist/get?$query")
        )
    }

    fun newsFeeds(): List<ApiEndpoint> {
        // All 20 column requests share one req_trace value. Every endpoint has the NEWS_FEED
        // capability, and their page sizes add up to 247 items if every column is fetched.
        val traceId = System.currentTimeMillis()
        return listOf(
            newsColumnEndpoint(traceId, "要闻", 345, 40),
            newsColumnEndpoint(traceId, "头条", 344, 15),
            newsColumnEndpoint(traceId, "宏观", 346, 15),
            newsColumnEndpoint(traceId, "数据", 352, 10),
            newsColumnEndpoint(traceId, "股市", 347, 15),
            newsColumnEndpoint(traceId, "全球", 350, 15),
            newsColumnEndpoint(traceId, "产业", 348, 10),
            newsColumnEndpoint(traceId, "公司", 349, 10),
            newsColumnEndpoint(traceId, "消费", 355, 10),
            newsColumnEndpoint(traceId, "国际", 356, 10),
            newsColumnEndpoint(traceId, "地缘", 365, 8),
            newsColumnEndpoint(traceId, "科技", 360, 15),
            newsColumnEndpoint(traceId, "汽车", 358, 8),
            newsColumnEndpoint(traceId, "医药", 369, 8),
            newsColumnEndpoint(traceId, "黄金", 361, 10),
            newsColumnEndpoint(traceId, "金市", 362, 8),
            newsColumnEndpoint(traceId, "研报", 370, 10),
            newsColumnEndpoint(traceId, "日报", 395, 10),
            newsColumnEndpoint(traceId, "公告", 398, 15),
            newsColumnEndpoint(traceId, "北向", 399, 5)
        )
    }

    /**
     * The name becomes the endpoint's display name. Only column, page_size and req_trace vary, and
     * every other query parameter is fixed.
     */
    private fun newsColumnEndpoint(traceId: Long, name: String, column: Int, pageSize: Int): ApiEndpoint {
        return ApiEndpoint(
            ApiCapability.NEWS_FEED,
            name,
            "https://np-listapi.eastmoney.com/comm/web/getNewsByColumns?client=web&biz=web_news_col&column=$column&order=1&needInteractData=0&page_index=1&page_size=$pageSize&req_trace=$traceId&fields=code,showTime,title,mediaName,summary,url,uniqueUrl,Np_dst&types=1,20"
        )
    }

    fun stockSearch(keyword: String): List<ApiEndpoint> {
        // Only the keyword is encoded, and count=30 is fixed. The fallback puts an empty cb
        // parameter ahead of the same query.
        val query = "input=${URLEncoder.encode(keyword, "UTF-8")}&type=14&token=YOUR_SEARCH_TOKEN&count=30"
        return listOf(
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_SEARCH, "东方财富股票搜索", "https://searchapi.eastmoney.com/api/suggest/get?$query"),
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_SEARCH, "东方财富股票搜索备用", "https://searchapi.eastmoney.com/api/suggest/get?cb=&$query")
        )
    }

    fun stockTrend(secid: String): List<ApiEndpoint> {
        // Both endpoints send the identical query, and only the host differs.
        val query = "secid=$secid&fields1=f1,f2,f3,f4,f5,f6,f7,f8,f9,f10,f11,f12,f13&fields2=f51,f52,f53,f54,f55,f56,f57,f58&iscr=0&iscca=0&ndays=1"
        return listOf(
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_TREND, "东方财富分时走势", "https://push2.eastmoney.com/api/qt/stock/trends2/get?$query"),
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_TREND, "东方财富分时走势备用", "https://push2his.eastmoney.com/api/qt/stock/trends2/get?$query")
        )
    }

    fun stockKline(secid: String): List<ApiEndpoint> {
        // The requested range starts four years before the current time, worked out on a Calendar
        // created with the China locale.
        val begin = Calendar.getInstance(Locale.CHINA).apply {
            add(Calendar.YEAR, -4)
        }.time
        // beg is formatted as yyyyMMdd with Locale.US so the digits stay ASCII. end and lmt=1200
        // are fixed. A new SimpleDateFormat is built on each call, which avoids sharing that
        // non-thread-safe class.
        val query = "secid=$secid&ut=YOUR_UT_TOKEN&fields1=f1,f2,f3,f4,f5,f6&fields2=f51,f52,f53,f54,f55,f56,f57,f58,f59,f60,f61&klt=101&fqt=0&beg=${SimpleDateFormat("yyyyMMdd", Locale.US).format(begin)}&end=20500101&lmt=1200"
        return listOf(
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_QUOTE, "东方财富日 K 行情", "https://push2his.eastmoney.com/api/qt/stock/kline/get?$query"),
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_QUOTE, "东方财富日 K 行情备用", "https://push2.eastmoney.com/api/qt/stock/kline/get?$query")
        )
    }

    fun stockLatestQuote(secid: String): List<ApiEndpoint> {
        // The field list differs from watchFundMarketQuote only in order and in dropping nothing.
        // The fallback changes just the path.
        val query = "fltt=2&secids=$secid&fields=f12,f14,f2,f3,f13,f124"
        return listOf(
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_QUOTE, "东方财富自选股票行情", "https://push2.eastmoney.com/api/qt/ulist.np/get?$query"),
            ApiEndpoint(ApiCapability.WATCHLIST_STOCK_QUOTE, "东方财富自选股票行情备用", "https://push2.eastmoney.com/api/qt/ulist/get?$query")
        )
    }

    /**
     * Trims the code, so " 000001 " gives a URL ending in /000001.html. realtimeEstimate also uses
     * this as the Referer of its fallback endpoint.
     */
    fun fundDetailPageUrl(code: String): String = "https://fund.eastmoney.com/${code.trim()}.html"

    fun stockDetailPageUrl(secid: String, code: String): String {
        val normalizedSecid = secid.trim()
        val normalizedCode = code.trim()
        // The secid form is used whenever the trimmed secid is non-blank. The code page is used
        // only when the secid is blank, and if both are blank the URL ends in /.html.
        return if (normalizedSecid.isNotBlank()) {
            "https://quote.eastmoney.com/unify/r/$normalizedSecid"
        } else {
            "https://quote.eastmoney.com/$normalizedCode.html"
        }
    }

    /**
     * Trims secid. A blank secid yields a URL ending in /unify/r/.
     */
    fun indexDetailPageUrl(secid: String): String = "https://quote.eastmoney.com/unify/r/${secid.trim()}"
}
