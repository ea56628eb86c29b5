/*
 * Binds one search result to the selection callback, so a click passes that result on without
 * needing arguments.
 */
package com.example.fundtracker.ui.screens

import com.example.fundtracker.model.FundSearchResult

/**
        类：SuggestionSelectAction
        作用：点击搜索建议项时，把当前建议对象回传给页面层。
     */
internal class SuggestionSelectAction(
    private val onSelectSuggestion: (FundSearchResult) -> Unit,
    private val suggestion: FundSearchResult
) : () -> Unit {
    override fun invoke() = onSelectSuggestion(suggestion)
}
