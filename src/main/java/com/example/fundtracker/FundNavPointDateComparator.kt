package com.example.fundtracker

private class FundNavPointDateComparator : Comparator<FundRepository.FundNavPoint> {
    override fun compare(a: FundRepository.FundNavPoint, b: FundRepository.FundNavPoint): Int =
        compareValues(a.date, b.date)
}
