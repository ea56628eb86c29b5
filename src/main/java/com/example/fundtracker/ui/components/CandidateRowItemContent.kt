/*
 * Draws one clickable fund search result row inside a lazy list, looking the result up by index in
 * a captured list. A tap hands the result to the selection callback, then writes false into two
 * MutableState flags held by the caller, so composables reading those flags recompose. The name
 * fills the spare width and is cut short, while the code keeps its natural width on the right.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fundtracker.model.FundSearchResult

// One row of the name search dropdown; picking it closes the dropdown and clears the field focus.
class CandidateRowItemContent(
    private val items: List<FundSearchResult>,
    private val onNameSearchResultSelected: Function1<FundSearchResult, Unit>,
    private val showSearchDropdownState: MutableState<Boolean>,
    private val nameFieldFocusedState: MutableState<Boolean>,
) {
    /**
     * Matches the lazy list item content shape of scope plus index; the index must lie within
     * items, or get throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val result = items.get(index)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The callback runs first, so it sees both flags still at their old values.
                    onNameSearchResultSelected(result)
                    showSearchDropdownState.value = false
                    nameFieldFocusedState.value = false
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name only the width left after the code, and one ellipsized
            // line keeps the code visible.
            Text(
                text = result.shortName,
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            )
            Text(
                text = result.code,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
