/*
 * Sorts fund entries by their code's rank in the supplied map.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry

import java.util.Comparator

class VisibleFundsOrderComparator(
	private val order: Map<String, Int>
) : Comparator<FundEntry> {
	override fun compare(first: FundEntry, second: FundEntry): Int {
		// Missing codes take Int.MAX_VALUE, so they follow every smaller rank and tie with each
		// other.
		val firstOrder = order[first.code] ?: Int.MAX_VALUE
		val secondOrder = order[second.code] ?: Int.MAX_VALUE
		return compareValues(firstOrder, secondOrder)
	}
}
