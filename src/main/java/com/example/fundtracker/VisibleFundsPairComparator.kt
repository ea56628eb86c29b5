package com.example.fundtracker

import java.util.Comparator

import unnamed.vf2

@Suppress("UNCHECKED_CAST")
class VisibleFundsPairComparator : Comparator<vf2<*, *>> {
	override fun compare(first: vf2<*, *>, second: vf2<*, *>): Int {
		// Both d() values must be mutually Comparable or null; nulls sort first.
		return compareValues(first.d() as Comparable<Any>?, second.d() as Comparable<Any>?)
	}
}
