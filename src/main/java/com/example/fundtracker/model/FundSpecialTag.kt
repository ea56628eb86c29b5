/*
 * Fund category tags, each with the short label text it displays.
 */
package com.example.fundtracker.model

enum class FundSpecialTag(val label: String) {
    QDII("QDII"),
    OVERSEAS("海外"),
    LOF("LOF"),
    ETF("ETF"),
    LINKED("联接"),
    FOF("FOF"),
    MONEY("货币")
}
