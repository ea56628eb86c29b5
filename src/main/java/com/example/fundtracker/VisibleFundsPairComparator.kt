package com.example.fundtracker

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
class VisibleFundsPairComparator : Comparator<Pair<*, *>> {
	override fun compare(first: Pair<*, *>, second: Pair<*, *>): Int {
		// Both second values must be mutually Comparable or null; nulls sort first.
		return compareValues(first.second as Comparable<Any>?, second.second as Comparable<Any>?)
	}
}
