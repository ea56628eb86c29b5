/*
 * Handles a tap on a fund card. In manage mode it toggles the fund's code in the selected set;
 * otherwise it navigates to the fund's detail route.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.example.fundtracker.model.FundEntry

/**
        类：FundClickAction
        作用：处理基金卡片点击时的普通模式与管理模式行为。
     */
internal class FundClickAction(
    private val fund: FundEntry,
    private val navController: NavController,
    private val isManageModeState: MutableState<Boolean>,
    private val selectedFundCodesState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (isManageModeState.value) {
            // A new set is assigned rather than mutated, so the state sees a changed value.
            // Tapping twice leaves the set as it was.
            selectedFundCodesState.value = if (fund.code in selectedFundCodesState.value) {
                selectedFundCodesState.value - fund.code
            } else {
                selectedFundCodesState.value + fund.code
            }
            return
        }
        // The code becomes a path segment; for example, code ABC gives fund_detail/ABC.
        navController.navigate("fund_detail/${fund.code}")
    }
}
