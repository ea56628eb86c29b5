/*
 * Orders news items newest first, since b's timestamp is compared against a's.
 */
package com.example.fundtracker

import com.example.fundtracker.model.NewsItem

internal class NewsTimestampComparator : Comparator<NewsItem> {
    override fun compare(a: NewsItem, b: NewsItem): Int =
        compareValues(b.timestamp, a.timestamp)
}
