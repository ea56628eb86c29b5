/*
 * Sorts watchlist items ascending by order alone, so items with equal order compare as zero.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchlistItem

class NormalizeWatchlistOrderComparator : Comparator<WatchlistItem> {
    override fun compare(o1: WatchlistItem, o2: WatchlistItem): Int {
        return compareValues(o1.order, o2.order)
    }
}
