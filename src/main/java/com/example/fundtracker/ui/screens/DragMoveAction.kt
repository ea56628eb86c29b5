/*
 * Handles each vertical drag delta for one fund row. It adds the delta to the shared offset and
 * marks the drag as moved once the offset's size reaches the intent threshold. It then moves the
 * fund one local position per full step, keeping only the remainder in the offset.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.fundtracker.model.FundEntry
import kotlin.math.abs

/**
        类：DragMoveAction
        作用：在拖拽过程中累计位移并驱动本地排序结果更新。
     */
internal class DragMoveAction(
    private val isCustomSort: Boolean,
    private val dragIntentThresholdPx: Float,
    private val dragStepPx: Float,
    private val fund: FundEntry,
    private val isManageModeState: MutableState<Boolean>,
    private val dragOffsetYState: MutableState<Float>,
    private val dragMovedState: MutableState<Boolean>,
    private val displayFundCodes: List<String>,
    private val localCustomOrderState: MutableState<List<String>>
) : (Float) -> Unit {
    override fun invoke(deltaPx: Float) {
        if (!isCustomSort || isManageModeState.value) return

        dragOffsetYState.value += deltaPx
        // The flag is never cleared here, so once set it stays set until a start, end or cancel
        // action resets it.
        if (abs(dragOffsetYState.value) >= dragIntentThresholdPx) {
            dragMovedState.value = true
        }
        // For example, with a step of 40, an offset of 95 moves the fund by +1 twice and leaves
        // 15. A large single delta can move several positions in one call.
        while (dragOffsetYState.value >= dragStepPx) {
            moveLocalCustomFund(isCustomSort, displayFundCodes, localCustomOrderState, fund.code, 1)
            dragOffsetYState.value -= dragStepPx
        }
        while (dragOffsetYState.value <= -dragStepPx) {
            moveLocalCustomFund(isCustomSort, displayFundCodes, localCustomOrderState, fund.code, -1)
            dragOffsetYState.value += dragStepPx
        }
    }
}
