/*
 * Lists the data capabilities as enum constants, each carrying a Chinese display label.
 */
package com.example.fundtracker.data.api

/**
 * Logical runtime capabilities exposed by the app's data sources.
 */
enum class ApiCapability(val label: String) {
    /**
     * Each constant passes its label to the constructor; valueOf and entries work on constant
     * names, not on labels.
     */
    FUND_SEARCH("基金搜索"),
    FUND_REALTIME_ESTIMATE("基金估值"),
    FUND_LATEST_NAV("基金净值"),
    WATCHLIST_FUND_DETAIL("自选基金详情"),
    FUND_PORTFOLIO_DETAIL("基金持仓详情"),
    WATCHLIST_STOCK_SEARCH("股票搜索"),
    WATCHLIST_STOCK_QUOTE("自选股票行情"),
    WATCHLIST_STOCK_TREND("股票分时走势"),
    MARKET_INDICES("指数行情"),
    MARKET_RANKINGS("行情排行"),
    NEWS_FEED("资讯");
}
