/*
 * Defines fund filter options, each with a display label; the QDII, LOF, ETF and FOF labels equal
 * their constant names.
 */
package com.example.fundtracker.model

enum class WatchFundFilter(val label: String) {
    HELD("持有"),
    QDII("QDII"),
    OVERSEAS("海外"),
    LOF("LOF"),
    ETF("ETF"),
    LINKED("联接"),
    FOF("FOF"),
    MONEY("货币"),
    GOLD("黄金"),
    BOND("债券"),
    INDEX("指数"),
    EQUITY("偏股")
}
