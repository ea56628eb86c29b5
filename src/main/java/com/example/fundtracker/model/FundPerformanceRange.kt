/*
 * Return-history periods, each carrying a short Chinese display label.
 */
package com.example.fundtracker.model

enum class FundPerformanceRange(val label: String) {
    MONTH_1("1月"),
    MONTH_3("3月"),
    MONTH_6("6月"),
    YEAR_1("1年"),
    YEAR_3("3年"),
    SINCE_START("成立来")
}
