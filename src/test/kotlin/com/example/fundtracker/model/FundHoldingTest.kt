/*
 * Checks FundHolding's confirmed valuation for 1000 shares at cost 1.0, valued at NAV 1.05 after a
 * +5.00% day.
 */
package com.example.fundtracker.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The valuation rules the portfolio totals rest on. */
class FundHoldingTest {
    @Test
    fun confirmedDayProfitBacksOutThePreviousValue() {
        val fund = FundEntry(code = "000001", lastNav = "1.05", change = "+5.00%")
        val holding = FundHolding(fundCode = "000001", shares = 1000.0, cost = 1.0)

        // Value is shares × NAV = 1000 × 1.05 = 1050. The previous value backs out as 1050 / 1.05
        // = 1000, so the day's profit is 50. Total profit is 1050 − 1000 × 1.0 = 50, a rate of 50
        // / 1000 = 5%.
        assertEquals(1050.0, holding.getConfirmedValue(fund), 1e-9)
        assertEquals(50.0, holding.getConfirmedDayProfit(fund)!!, 1e-9)
        assertEquals(50.0, holding.getConfirmedTotalProfit(fund), 1e-9)
        assertEquals(5.0, holding.getConfirmedTotalProfitRate(fund), 1e-9)
        // a change of -100% would divide by zero: no profit rather than a wrong one
        assertNull(holding.getConfirmedDayProfit(fund.copy(change = "-100.00%")))
    }
}
