package com.example.fundtracker.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.ScreenshotImportCandidate

// One candidate row of the import list; every callback is bound to the candidate's id.
class ScreenshotImportDialogItemContent(
    private val items: List<ScreenshotImportCandidate>,
    private val loading: Boolean,
    private val searchResultsMap: Map<String, List<FundSearchResult>>,
    private val searchLoadingMap: Map<String, Boolean>,
    private val onSelectedChange: Function2<String, Boolean, Unit>,
    private val onCandidateChange: Function6<String, String, String, String, String, String, Unit>,
    private val onImportCandidate: Function1<String, Unit>,
    private val onNameSearch: Function2<String, String, Unit>,
    private val onNameSearchResultSelected: Function2<String, FundSearchResult, Unit>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, and the candidate's id drives every lookup below.
        val candidate = items.get(index)
        // Rows accept input only while not loading. An id missing from either map means no results
        // and no search running. Edited fields go on after the id in the order code, name,
        // amountInput, profitInput, costInput.
        ScreenshotCandidateRow(
            candidate, !loading,
            searchResultsMap.get(candidate.id).orEmpty<FundSearchResult>(), searchLoadingMap.get(
                candidate.id
            ) ?: false,
            { selected: Boolean -> onSelectedChange(candidate.id, selected) },
            { code: String, name: String, amountInput: String, profitInput: String, costInput: String ->
                onCandidateChange(
                    candidate.id,
                    code,
                    name,
                    amountInput,
                    profitInput,
                    costInput
                )
            },
            { onImportCandidate(candidate.id) },
            { query: String ->
                onNameSearch(
                    candidate.id,
                    query
                )
            },
            { item: FundSearchResult ->
                onNameSearchResultSelected(
                    candidate.id,
                    item
                )
            }
        )
    }
}
