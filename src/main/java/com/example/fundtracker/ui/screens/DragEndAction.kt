/*
 * Finishes a drag on one fund row. It reads the accumulated offset and the moved flag, then clears
 * the shared drag state. If custom sort is on and manage mode is off, it either commits a reorder
 * to the view model or, when the press never moved, switches into manage mode with this fund.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.model.FundEntry

/**
        类：DragEndAction
        作用：在拖拽结束时提交排序，或在无位移时转入管理模式。
     */
internal class DragEndAction(
    private val dragThresholdPx: Float,
    private val isCustomSort: Boolean,
    private val fund: FundEntry,
    private val viewModel: FundViewModel,
    private val dragMovedState: MutableState<Boolean>,
    private val dragOffsetYState: MutableState<Float>,
    private val activeDraggingFundCodeState: MutableState<String?>,
    private val isManageModeState: MutableState<Boolean>,
    private val displayFundCodes: List<String>,
    private val localCustomOrderState: MutableState<List<String>>,
    private val selectedFundCodesState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Captured before the reset below, which clears the flag.
        val movedDuringDrag = dragMovedState.value
        // Leftover offset past the threshold becomes one more step in that direction. For example,
        // with a threshold of 20, an offset of 25 gives 1, -30 gives -1 and -5 gives 0.
        val steps = when {
            dragOffsetYState.value >= dragThresholdPx -> 1
            dragOffsetYState.value <= -dragThresholdPx -> -1
            else -> 0
        }

        // The reset runs before the early return, so the drag state is cleared even when no
        // reorder or mode change follows.
        dragOffsetYState.value = 0f
        dragMovedState.value = false
        activeDraggingFundCodeState.value = null
        if (!isCustomSort || isManageModeState.value) return

        if (movedDuringDrag) {
            val reorderedCodes = reorderedVisibleFundCodes(
                isCustomSort = isCustomSort,
                displayFundCodes = displayFundCodes,
                localCustomOrderState = localCustomOrderState,
                fundCode = fund.code,
                direction = steps
            )
            // The same list goes to the local state and to the view model, so the view model
            // receives exactly the order the screen shows.
            localCustomOrderState.value = reorderedCodes
            viewModel.updateVisibleFundCustomOrder(reorderedCodes)
        } else {
            // No movement was recorded for this gesture, so it opens manage mode with this fund
            // instead of reordering.
            enterManageModeFor(
                displayFundCodes = displayFundCodes,
                isManageModeState = isManageModeState,
                localCustomOrderState = localCustomOrderState,
                selectedFundCodesState = selectedFundCodesState,
                fundCode = fund.code
            )
        }
    }
}
