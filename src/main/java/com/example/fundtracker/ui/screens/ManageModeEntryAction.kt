/*
 * Enters manage mode for one fund when custom sort is off, passing the displayed codes, the shared
 * states and this fund's code to enterManageModeFor.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.fundtracker.model.FundEntry

/**
        类：ManageModeEntryAction
        作用：在非自定义排序模式下进入管理模式。
     */
internal class ManageModeEntryAction(
    private val isCustomSort: Boolean,
    private val fund: FundEntry,
    private val displayFundCodes: List<String>,
    private val isManageModeState: MutableState<Boolean>,
    private val localCustomOrderState: MutableState<List<String>>,
    private val selectedFundCodesState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // With custom sort on, DragEndAction enters manage mode instead, when a drag ends without
        // movement.
        if (isCustomSort) return
        enterManageModeFor(
            displayFundCodes = displayFundCodes,
            isManageModeState = isManageModeState,
            localCustomOrderState = localCustomOrderState,
            selectedFundCodesState = selectedFundCodesState,
            fundCode = fund.code
        )
    }
}
