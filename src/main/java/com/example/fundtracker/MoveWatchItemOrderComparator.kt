/*
 * Compares watchlist items only by order, ascending; equal orders return zero, so stable sorts
 * keep input order.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchlistItem

class MoveWatchItemOrderComparator : Comparator<WatchlistItem> {
    override fun compare(o1: WatchlistItem, o2: WatchlistItem): Int {
        return compareValues(o1.order, o2.order)
    }
}
