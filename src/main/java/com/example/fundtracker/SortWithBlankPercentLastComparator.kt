/*
 * Orders items by a selected nullable Double, and compareValues places null values before any
 * number.
 */
package com.example.fundtracker

import java.util.Comparator

class SortWithBlankPercentLastComparator<T>(
	private val selector: (T) -> Double?
) : Comparator<T> {
	override fun compare(first: T, second: T): Int = compareValues(selector(first), selector(second))
}
