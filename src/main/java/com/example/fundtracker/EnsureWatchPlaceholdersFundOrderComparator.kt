/*
 * Supplies a reusable Comparator over WatchlistItem values; with a stable sort such as sortedWith,
 * items that share an order keep their input sequence.
 */
package com.example.fundtracker

import com.example.fundtracker.model.WatchlistItem

/**
 * Ascending by order; equal orders compare as zero.
 */
class EnsureWatchPlaceholdersFundOrderComparator : Comparator<WatchlistItem> {
    override fun compare(
        a: WatchlistItem,
        b: WatchlistItem
    ): Int = compareValues(a.order, b.order)
}
