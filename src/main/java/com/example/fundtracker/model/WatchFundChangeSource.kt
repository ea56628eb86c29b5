/*
 * Marks what basis a fund's daily change came from; WatchFundQuote defaults to NAV.
 */
package com.example.fundtracker.model

enum class WatchFundChangeSource {
    NAV,
    MARKET
}
