package com.example.fundtracker.ui.components

// Key function that yields no key for any search result row.
object CandidateRowNullKey : Function1<Any?, Nothing?> {
    /**
     * Always returns null, whatever row item is passed in.
     */
    override fun invoke(it: Any?): Nothing? = null
}
