/*
 * Renders the home-list row at a given index as a FundCard and wires the card's select, drag and
 * click callbacks to separate action objects. Per-row drag offset and moved flag live in
 * remembered state keyed by fund code. Manage mode, selection, the active drag code and the local
 * custom order are shared MutableState holders passed to every action, so they all read and write
 * the same state.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.ui.components.FundCard
import androidx.navigation.NavController

internal class HomeScreenFundItem(
    private val items: List<Any?>,
    private val viewModel: FundViewModel,
    private val hideAmounts: Boolean,
    private val allowIntradayEstimate: Boolean,
    private val isCustomSort: Boolean,
    private val dragIntentThresholdPx: Float,
    private val dragStepPx: Float,
    private val displayFundCodes: List<String>,
    private val dragThresholdPx: Float,
    private val navController: NavController,
    private val isManageMode: MutableState<Boolean>,
    private val selectedFundCodes: MutableState<Set<String>>,
    private val activeDraggingFundCode: MutableState<String?>,
    private val localCustomOrder: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes every item at this index is a FundEntry; any other type throws
        // ClassCastException.
        val entry = items[index] as FundEntry
        // Keying by entry.code resets the offset and moved flag when a different fund lands in
        // this slot, instead of carrying them over.
        val dragOffsetY = remember(entry.code) { mutableStateOf(0f) }
        val dragMoved = remember(entry.code) { mutableStateOf(false) }
        val holdings = viewModel.holdings
        val manageMode = isManageMode.value
        val selected = selectedFundCodes.value
        val isSelected = entry.code in selected
        val activeCode = activeDraggingFundCode.value
        val dragging = activeCode == entry.code
        // Rows that are not the active drag target draw at 0, so a stale offset from an earlier
        // drag never shifts them.
        val offset = if (dragging) dragOffsetY.value else 0f
        // Reordering by drag is offered only in custom sort and outside manage mode.
        val canDrag = isCustomSort && !isManageMode.value
        val onSelect = remember(entry) { SelectedFundToggle(entry, selectedFundCodes) }
        // Each action is rebuilt only when one of its listed keys changes. It reads the
        // MutableState holders it is given at call time, so it sees current values without them
        // being keys.
        val onDragStart = remember(isCustomSort, entry, dragOffsetY, dragMoved) {
            DragStartAction(isCustomSort, entry, activeDraggingFundCode, dragOffsetY, dragMoved)
        }
        val onDrag = remember(isCustomSort, dragOffsetY, dragIntentThresholdPx, dragMoved, dragStepPx, displayFundCodes, entry) {
            DragMoveAction(isCustomSort, dragIntentThresholdPx, dragStepPx, entry, isManageMode, dragOffsetY, dragMoved, displayFundCodes, localCustomOrder)
        }
        val onDragEnd = remember(dragMoved, dragOffsetY, dragThresholdPx, isCustomSort, displayFundCodes, entry, viewModel) {
            DragEndAction(dragThresholdPx, isCustomSort, entry, viewModel, dragMoved, dragOffsetY, activeDraggingFundCode, isManageMode, displayFundCodes, localCustomOrder, selectedFundCodes)
        }
        val onDragCancel = remember(dragOffsetY, dragMoved) {
            DragCancelAction(dragOffsetY, dragMoved, activeDraggingFundCode)
        }
        val onClick = remember(entry, navController) {
            FundClickAction(entry, navController, isManageMode, selectedFundCodes)
        }
        val onLongClick = remember(isCustomSort, displayFundCodes, entry) {
            ManageModeEntryAction(isCustomSort, entry, displayFundCodes, isManageMode, localCustomOrder, selectedFundCodes)
        }
        // The arguments are positional, so their order must match FundCard's parameter list
        // exactly.
        FundCard(entry, holdings, Modifier, hideAmounts, true, allowIntradayEstimate, manageMode, isSelected, false, dragging, offset, canDrag, onSelect, Modifier, onDragStart, onDrag, onDragEnd, onDragCancel, onClick, onLongClick)
    }
}
