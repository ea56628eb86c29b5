/*
 * Exposes fixed screen text for the fund detail page as public composable lambda values, each
 * delegating to a private composable that emits a single Text. Callers pass these values into
 * slots instead of calling the private functions.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver is never used by the private bodies; it only restricts these four lambdas
 * to row-scoped slots.
 */
val fundDetailTitleLambda: @Composable RowScope.() -> Unit = { fundDetailTitle() }

val backHomeButtonLambda: @Composable RowScope.() -> Unit = { backHomeButton() }

val refreshButtonLambda: @Composable RowScope.() -> Unit = { refreshButton() }

val saveButtonLambda: @Composable RowScope.() -> Unit = { saveButton() }

@Composable
private fun RowScope.fundDetailTitle() {
    Text("基金详情页")
}

@Composable
private fun RowScope.backHomeButton() {
    Text("返回首页")
}

@Composable
private fun RowScope.refreshButton() {
    Text("刷新")
}

@Composable
private fun RowScope.saveButton() {
    Text("保存")
}

/**
 * These labels take no RowScope receiver, so they fit plain composable slots.
 */
val holdingSharesLabelLambda: @Composable () -> Unit = { holdingSharesLabel() }

@Composable
private fun holdingSharesLabel() {
    Text("持有份额")
}

val holdingCostLabelLambda: @Composable () -> Unit = { holdingCostLabel() }

@Composable
private fun holdingCostLabel() {
    Text("持仓成本价（净值）")
}

val holdingAmountLabelLambda: @Composable () -> Unit = { holdingAmountLabel() }

@Composable
private fun holdingAmountLabel() {
    Text("持仓金额（元）")
}
