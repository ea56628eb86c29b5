/*
 * Shows a full-width modal where the user reviews fund rows recognised from a screenshot, edits
 * them and picks which to import, either one row at a time or all selected rows at once. The
 * dialog keeps no copy of the candidate data. Each edit, toggle or pick goes out through a
 * callback tagged with the candidate's id, and the parent must send back an updated candidates
 * list for the change to appear. The only local state is each row's dropdown and name-edit flags.
 * While importing is true, every control and outside-tap dismissal is blocked.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.ScreenshotImportCandidate

/**
 * A single-line input, 30dp tall, with its label drawn inline before the text. The text field
 * takes all the width left after the label, and the caller decides whether the label and border
 * use the primary colour through highlighted.
 */
@Composable
private fun CompactImportField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    keyboardType: KeyboardType,
    highlighted: Boolean,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(6.dp)
    // A highlighted field gets the primary colour as its border. Otherwise the border is a faint
    // gray, so a flagged field stands out without changing the row's size.
    val borderColor = if (highlighted) MaterialTheme.colorScheme.primary else Color.Gray.copy(alpha = 0.35f)
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(width = 1.dp, color = borderColor, shape = shape)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = if (highlighted) MaterialTheme.colorScheme.primary else Color.Gray,
            fontSize = 10.sp,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Weight 1f lets the text fill the rest of the 30dp row after the label and the 4dp
        // spacer. singleLine keeps the text inside that fixed height.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.secondary),
            decorationBox = ScreenshotImportDialogSlots.compactFieldDecorationBox
        )
    }
}

/**
 * Draws one candidate as a card with a selection checkbox, a per-row import button, a name field
 * with search suggestions, and code, amount and profit fields. Every field edit is sent as the
 * full set of five values through onCandidateEdited, so the parent can replace the candidate in
 * one step.
 */
@Composable
internal fun ScreenshotCandidateRow(
    candidate: ScreenshotImportCandidate,
    enabled: Boolean,
    searchResults: List<FundSearchResult>,
    searching: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onCandidateEdited: (code: String, name: String, amountInput: String, profitInput: String, costInput: String) -> Unit,
    onImportSingle: () -> Unit,
    onNameChange: (String) -> Unit = {},
    onSearchResultPicked: (FundSearchResult) -> Unit = {}
) {
    // A row counts as confident only when neither the amount nor the code is marked uncertain and
    // no failure reason is set. Any one of these marks the row for review, which tints it with the
    // error colour and shows a reason line.
    val confident = !candidate.amountUncertain && !candidate.codeUncertain && candidate.failureReason.isBlank()
    val needsReview = !confident
    val rowBorder = if (needsReview) MaterialTheme.colorScheme.error.copy(alpha = 0.55f) else Color.Transparent
    // Both flags are remembered per row. Because the dialog keys its list by candidate id, they
    // stay with the same candidate when the list changes.
    var showSearchDropdown by remember { mutableStateOf(false) }
    var nameFieldFocused by remember { mutableStateOf(false) }

    // The effect reruns whenever the results list or the edit flag changes. The dropdown opens
    // only when results exist and the name was edited in this row. Empty results close it even
    // while the flag is set.
    LaunchedEffect(searchResults, nameFieldFocused) {
        showSearchDropdown = searchResults.isNotEmpty() && nameFieldFocused
    }

    // The border and background use the error colour at low alpha, 0.55 and 0.07, on rows that
    // need review. Confident rows get a transparent border and the normal surface colour.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(width = 1.dp, color = rowBorder, shape = RoundedCornerShape(8.dp)),
        backgroundColor = if (needsReview) {
            MaterialTheme.colorScheme.error.copy(alpha = 0.07f)
        } else {
            MaterialTheme.colorScheme.surface
        },
        elevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = candidate.selected,
                    onCheckedChange = onSelectedChange,
                    modifier = Modifier.size(28.dp),
                    enabled = enabled
                )
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank recognised name falls back to a fixed placeholder. Weight 1f and
                        // ellipsis stop a long name from pushing the source label off the row.
                        Text(
                            text = candidate.name.ifBlank { "未识别名称" },
                            modifier = Modifier.weight(1f),
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = candidate.source,
                            color = if (needsReview) MaterialTheme.colorScheme.error else Color.Gray,
                            fontSize = 10.sp,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // This line appears only on rows that need review. It shows the failure
                    // reason, or a generic prompt when the row was flagged only for an uncertain
                    // amount or code.
                    if (needsReview) {
                        Text(
                            text = candidate.failureReason.ifBlank { "请核对" },
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 10.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The per-row import follows the same rule the dialog uses to count a row as
                // importable: a six-digit code or a non-blank name.
                TextButton(
                    onClick = onImportSingle,
                    modifier = Modifier.height(30.dp),
                    enabled = enabled && (candidate.code.matches(Regex("\\d{6}")) || candidate.name.isNotBlank()),
                    content = ScreenshotImportDialogSlots.importRowLabel
                )
            }
            Spacer(modifier = Modifier.height(3.dp))
            Box(modifier = Modifier.fillMaxWidth()) {
                // A name edit does three things. It reports the full candidate with the new name,
                // sends the name alone to onNameChange, and sets the edit flag so results that
                // arrive later may open the dropdown. The highlight marks a selected row that
                // cannot be imported: its name is blank and its code is not six digits.
                CompactImportField(
                    label = "名称",
                    value = candidate.name,
                    onValueChange = {
                        onCandidateEdited(candidate.code, it, candidate.amountInput, candidate.profitInput, candidate.costInput)
                        onNameChange(it)
                        nameFieldFocused = true
                    },
                    enabled = enabled,
                    keyboardType = KeyboardType.Text,
                    highlighted = candidate.selected && candidate.name.isBlank() &&
                        !candidate.code.matches(Regex("\\d{6}")),
                    modifier = Modifier.fillMaxWidth()
                )
                // Search suggestions overlay the area below the name field
                if (showSearchDropdown && searchResults.isNotEmpty()) {
                    // This card is a later child of the Box, so it draws on top of the content
                    // below. The 32dp top padding places it 2dp under the 30dp name field. It
                    // grows to at most 150dp and scrolls beyond that.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 32.dp)
                            .heightIn(max = 150.dp),
                        shape = RoundedCornerShape(8.dp),
                        elevation = 4.dp
                    ) {
                        LazyColumn {
                            items(searchResults) { result ->
                                Text(
                                    text = result.shortName,
                                    modifier = Modifier.clickable {
                                        // After a pick, both flags are cleared so the list closes.
                                        // It reopens only after another name edit and a change in
                                        // results.
                                        onSearchResultPicked(result)
                                        showSearchDropdown = false
                                        nameFieldFocused = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(3.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each field rebuilds the full tuple with only its own value replaced. The code is
                // highlighted when a selected row has a code that is not blank but not exactly six
                // digits. For example, "12345" is flagged, while an empty code is not.
                CompactImportField(
                    label = "代码",
                    value = candidate.code,
                    onValueChange = {
                        onCandidateEdited(it, candidate.name, candidate.amountInput, candidate.profitInput, candidate.costInput)
                    },
                    enabled = enabled,
                    keyboardType = KeyboardType.Number,
                    highlighted = candidate.selected && candidate.code.isNotBlank() &&
                        !candidate.code.matches(Regex("\\d{6}")),
                    modifier = Modifier.weight(0.8f)
                )
                // The amount and profit fields use a decimal keyboard and are never highlighted.
                // Their text goes to the parent as it was typed, without parsing here.
                CompactImportField(
                    label = "持有金额",
                    value = candidate.amountInput,
                    onValueChange = {
                        onCandidateEdited(candidate.code, candidate.name, it, candidate.profitInput, candidate.costInput)
                    },
                    enabled = enabled,
                    keyboardType = KeyboardType.Decimal,
                    highlighted = false,
                    modifier = Modifier.weight(1f)
                )
                CompactImportField(
                    label = "持有收益",
                    value = candidate.profitInput,
                    onValueChange = {
                        onCandidateEdited(candidate.code, candidate.name, candidate.amountInput, it, candidate.costInput)
                    },
                    enabled = enabled,
                    keyboardType = KeyboardType.Decimal,
                    highlighted = false,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * searchResults and searchingStates are looked up by candidate id. A missing entry means no
 * suggestions and not searching. The optional callbacks default to doing nothing.
 */
@Composable
fun ScreenshotImportDialog(
    candidates: List<ScreenshotImportCandidate>,
    importing: Boolean,
    searchResults: Map<String, List<FundSearchResult>> = emptyMap(),
    searchingStates: Map<String, Boolean> = emptyMap(),
    onToggle: (id: String, checked: Boolean) -> Unit,
    onCandidateEdited: (id: String, code: String, name: String, amountInput: String, profitInput: String, costInput: String) -> Unit,
    onSelectAll: (Boolean) -> Unit,
    onImportSingle: (id: String) -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
    onNameChange: (id: String, name: String) -> Unit = { _, _ -> },
    onSearchResultPicked: (id: String, result: FundSearchResult) -> Unit = { _, _ -> }
) {
    // Since && binds tighter than ||, this counts selected rows with either a six-digit code or a
    // non-blank name. For example, a selected row with code "000001" and a blank name counts, and
    // a selected row with code "12345" and a blank name does not.
    val importableCount = candidates.count {
        it.selected && it.code.matches(Regex("\\d{6}")) || it.selected && it.name.isNotBlank()
    }
    val selectedCount = candidates.count { it.selected }
    // An empty list never counts as all selected. The select-all button therefore stays enabled
    // when there are no candidates, unless importing.
    val allSelected = candidates.isNotEmpty() && selectedCount == candidates.size

    // Tapping outside or pressing back closes the dialog only when no import is running. Turning
    // off the platform default width lets the card fill the screen minus 20dp on each side.
    Dialog(
        onDismissRequest = { if (!importing) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The card has a fixed height of 520dp. The list below takes whatever height is left, so
        // the header and the action buttons stay visible however many candidates there are.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(520.dp),
            shape = RoundedCornerShape(12.dp),
            elevation = 8.dp
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
                Text("确认导入", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "请核对识别到的基金名称和代码，优先以基金代码为准。",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "已选 $selectedCount/${candidates.size}",
                        modifier = Modifier.weight(1f),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Select-all turns off once every row is selected. Deselect-all needs at least
                    // one selected row. Both are off while importing.
                    TextButton(onClick = { onSelectAll(true) }, enabled = !importing && !allSelected, content = ScreenshotImportDialogSlots.selectAllLabel)
                    TextButton(onClick = { onSelectAll(false) }, enabled = !importing && selectedCount > 0, content = ScreenshotImportDialogSlots.deselectAllLabel)
                }
                // Weight 1f makes the list fill the space between the header and the bottom
                // buttons and scroll inside it.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keying by id keeps each row's remembered state tied to its candidate.
                    // Compose requires these keys to be unique within the list. Each row callback
                    // is wrapped so it adds the candidate's id before passing the call up.
                    items(candidates, key = { it.id }) { candidate ->
                        ScreenshotCandidateRow(
                            candidate = candidate,
                            enabled = !importing,
                            searchResults = searchResults[candidate.id].orEmpty(),
                            searching = searchingStates[candidate.id] == true,
                            onSelectedChange = { onToggle(candidate.id, it) },
                            onCandidateEdited = { code, name, amountInput, profitInput, costInput ->
                                onCandidateEdited(candidate.id, code, name, amountInput, profitInput, costInput)
                            },
                            onImportSingle = { onImportSingle(candidate.id) },
                            onNameChange = { onNameChange(candidate.id, it) },
                            onSearchResultPicked = { onSearchResultPicked(candidate.id, it) }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onDismiss, enabled = !importing, content = ScreenshotImportDialogSlots.cancelLabel)
                    Spacer(modifier = Modifier.width(8.dp))
                    // The label shows the same importableCount that enables the button, so the
                    // button is off when no selected row has a six-digit code or a name.
                    Button(onClick = onImport, enabled = !importing && importableCount > 0) { Text("导入 $importableCount 条") }
                }
            }
        }
    }
}
