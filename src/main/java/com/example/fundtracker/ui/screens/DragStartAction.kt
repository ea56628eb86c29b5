/*
 * Begins a drag on one fund row by recording its code as the active one and clearing any offset
 * and moved flag left from an earlier gesture.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.fundtracker.model.FundEntry

/**
        类：DragStartAction
        作用：在开始拖拽时，记录当前拖拽项并清理位移状态。
     */
internal class DragStartAction(
    private val isCustomSort: Boolean,
    private val fund: FundEntry,
    private val activeDraggingFundCodeState: MutableState<String?>,
    private val dragOffsetYState: MutableState<Float>,
    private val dragMovedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Outside custom sort nothing changes, so the active code keeps its previous value.
        if (!isCustomSort) return
        activeDraggingFundCodeState.value = fund.code
        dragOffsetYState.value = 0f
        dragMovedState.value = false
    }
}
