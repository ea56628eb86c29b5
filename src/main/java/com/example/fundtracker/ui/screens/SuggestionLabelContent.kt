/*
 * Draws one search suggestion as a full-width column of up to three lines: the code in medium
 * weight, the short name in body style, and the fund type in gray caption style.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.fundtracker.model.FundSearchResult

/**
        类：SuggestionLabelContent
        作用：渲染一条搜索建议项内容。
     */
internal class SuggestionLabelContent(
    private val suggestion: FundSearchResult
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Only weight and size are set, so the rest of this line's style comes from the
            // default text style.
            Text(
                text = suggestion.code,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp
            )
            // The explicit 13.sp overrides the size in body2, while body2's other values still
            // apply.
            Text(
                text = suggestion.shortName,
                fontSize = 13.sp,
                style = MaterialTheme.typography.body2
            )
            // The type line is skipped when fundType is empty, so such suggestions show only two
            // lines.
            if (suggestion.fundType.isNotEmpty()) {
                Text(
                    text = suggestion.fundType,
                    style = MaterialTheme.typography.caption,
                    color = Color.Gray
                )
            }
        }
    }
}
