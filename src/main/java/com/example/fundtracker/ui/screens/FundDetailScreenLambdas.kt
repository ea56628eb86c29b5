package com.example.fundtracker.ui.screens

import androidx.compose.runtime.Composable
import unnamed.b
import unnamed.sx2

/**
 * Kept as top-level vals so each lambda is created once and the same instance is passed on every
 * recomposition.
 */
val fundDetailTitleLambda: @Composable sx2.() -> Unit = { fundDetailTitle() }

val backHomeButtonLambda: @Composable sx2.() -> Unit = { backHomeButton() }

val refreshButtonLambda: @Composable sx2.() -> Unit = { refreshButton() }

val saveButtonLambda: @Composable sx2.() -> Unit = { saveButton() }

@Composable
private fun sx2.fundDetailTitle() {
    b("基金详情页")
}

@Composable
private fun sx2.backHomeButton() {
    b("返回首页")
}

@Composable
private fun sx2.refreshButton() {
    b("刷新")
}

@Composable
private fun sx2.saveButton() {
    b("保存")
}

/**
 * These labels take no sx2 receiver, so they fit plain composable slots.
 */
val holdingSharesLabelLambda: @Composable () -> Unit = { holdingSharesLabel() }

@Composable
private fun holdingSharesLabel() {
    b("持有份额")
}

val holdingCostLabelLambda: @Composable () -> Unit = { holdingCostLabel() }

@Composable
private fun holdingCostLabel() {
    b("持仓成本价（净值）")
}

val holdingAmountLabelLambda: @Composable () -> Unit = { holdingAmountLabel() }

@Composable
private fun holdingAmountLabel() {
    b("持仓金额（元）")
}
