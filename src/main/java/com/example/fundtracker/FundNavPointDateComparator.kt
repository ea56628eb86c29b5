/*
 * Orders NAV points by date in ascending order, using compareValues on the two dates.
 */
package com.example.fundtracker

private class FundNavPointDateComparator : Comparator<FundRepository.FundNavPoint> {
    override fun compare(a: FundRepository.FundNavPoint, b: FundRepository.FundNavPoint): Int =
        compareValues(a.date, b.date)
}
