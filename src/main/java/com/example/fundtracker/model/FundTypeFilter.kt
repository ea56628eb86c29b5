/*
 * Fund category filters, with ALL first, each carrying its Chinese label.
 */
package com.example.fundtracker.model

enum class FundTypeFilter(val label: String) {
    ALL("全部"),
    EQUITY("偏股"),
    BOND("偏债"),
    INDEX("指数"),
    GOLD("黄金"),
    GLOBAL("全球")
}
