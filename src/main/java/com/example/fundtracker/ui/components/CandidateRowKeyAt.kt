package com.example.fundtracker.ui.components

import com.example.fundtracker.model.FundSearchResult

// Resolves the lazy list key of the search result at the given index.
class CandidateRowKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<FundSearchResult>,
) : Function1<Int, Any> {
    /**
     * The type requires a non-null key; an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
