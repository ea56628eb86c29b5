/*
 * Orders name and score pairs by their integer score, highest first, since b is compared against
 * a.
 */
package com.example.fundtracker

internal class BestFundNameMatchComparator : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>) = b.second.compareTo(a.second)
}
