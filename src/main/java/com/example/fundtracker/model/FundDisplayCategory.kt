/*
 * Fund categories used for display, each carrying its Chinese label.
 */
package com.example.fundtracker.model

enum class FundDisplayCategory(val label: String) {
    CN_EQUITY("A股普通"),
    CN_INDEX("A股指数"),
    QDII_GLOBAL("QDII/全球"),
    GOLD_COMMODITY("黄金/商品"),
    BOND("债基"),
    MONEY("货币"),
    FOF("FOF"),
    ETF_LOF("ETF/LOF")
}
