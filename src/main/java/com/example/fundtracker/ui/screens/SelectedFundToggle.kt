/*
 * Sets this fund's membership in the selected set from a checkbox value.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.fundtracker.model.FundEntry

/**
        类：SelectedFundToggle
        作用：按勾选状态切换当前基金的选中状态。
     */
internal class SelectedFundToggle(
    private val fund: FundEntry,
    private val selectedFundCodesState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding a code already present or removing an absent one leaves the set's contents
        // unchanged.
        selectedFundCodesState.value =
            if (checked) selectedFundCodesState.value + fund.code else selectedFundCodesState.value - fund.code
    }
}
