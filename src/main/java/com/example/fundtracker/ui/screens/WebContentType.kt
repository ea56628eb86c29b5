/*
 * In NewsWebScreen, only NEWS turns on link filtering and reader mode.
 */
package com.example.fundtracker.ui.screens

enum class WebContentType { NEWS, FUND_DETAIL, STOCK_DETAIL, INDEX }
