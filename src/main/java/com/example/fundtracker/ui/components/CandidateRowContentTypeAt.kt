package com.example.fundtracker.ui.components

import com.example.fundtracker.model.FundSearchResult

// Resolves the lazy list content type of the search result at the given index.
class CandidateRowContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<FundSearchResult>,
) : Function1<Int, Any?> {
    /**
     * A null content type passes through; an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
