/*
 * Sort keys such as profit, amount and update time, each paired with a Chinese label.
 */
package com.example.fundtracker.model

enum class FundSortOption(val label: String) {
    CUSTOM("自定义"),
    HOLDING_PROFIT("持有收益"),
    HOLDING_PROFIT_RATE("持有收益率"),
    AMOUNT("金额"),
    DAILY_PROFIT("日收益"),
    DAILY_PROFIT_RATE("日收益率"),
    UPDATE_TIME("更新时间")
}
