/*
 * Resets all three shared drag states when a gesture is cancelled.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState

/**
        类：DragCancelAction
        作用：在手势被取消时重置拖拽状态。
     */
internal class DragCancelAction(
    private val dragOffsetYState: MutableState<Float>,
    private val dragMovedState: MutableState<Boolean>,
    private val activeDraggingFundCodeState: MutableState<String?>
) : () -> Unit {
    /**
     * The local custom order is left as it is, so any rows already moved during the drag keep
     * their new places.
     */
    override fun invoke() {
        dragOffsetYState.value = 0f
        dragMovedState.value = false
        activeDraggingFundCodeState.value = null
    }
}
