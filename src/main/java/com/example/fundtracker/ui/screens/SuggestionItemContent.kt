/*
 * Renders one row of a lazy suggestion list. It looks up the result at the index and builds a
 * click action that passes that result to the selection callback. It then draws a full-width white
 * clickable surface holding the label, followed by a thin divider.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.fundtracker.model.FundSearchResult

/**
        搜索建议列表项渲染器：建议项内容、点击事件与分隔线。
     */
class SuggestionItemContent(
    private val items: List<FundSearchResult>,
    private val onSelectSuggestion: (FundSearchResult) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; the scope parameter is not used.
        val suggestion = items[index]
        // Keyed on both values, so the action is rebuilt only when the suggestion or the callback
        // changes.
        val action = remember(suggestion, onSelectSuggestion) {
            SuggestionSelectAction(onSelectSuggestion, suggestion)
        }

        // clickable is applied before padding, so the padded area is tappable too.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = action)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White,
            content = { SuggestionLabelContent(suggestion = suggestion)() }
        )
        Divider(thickness = 0.5.dp, modifier = Modifier.padding(horizontal = 12.dp))
    }
}
