package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import unnamed.ab
import unnamed.tf3

class FundViewModel : ab() {

    private val customFundOrder: tf3<String>

    private fun appendFundToCustomOrder(codeRaw: String) {
        val code = codeRaw.trim()
        // Blank and already listed codes are skipped, so the order is saved only when it changes.
        if (code.isBlank() || code in customFundOrder) return
        customFundOrder.add(code)
        saveFundCustomOrder()
    }

    private suspend fun applyHoldingImports(imports: List<CsvHoldingImport>): Pair<Int, Int> {
        val results = applyHoldingImportsDetailed(imports)
        val success = results.count { it.success }
        val failed = results.count { !it.success }
        return success to failed
    }

    private suspend fun applyHoldingImportsDetailed(imports: List<CsvHoldingImport>): List<HoldingImportResult> {
        var appliedAny = false
        val detailedResults = imports.map { item ->
            val result = applySingleHoldingImport(item)
            if (result.success) appliedAny = true
            result
        }

        // Totals are recomputed once per batch, and only if at least one import succeeded.
        if (appliedAny) {
            calculateTotalProfit()
            refreshWatchlist()
        }
        return detailedResults
    }

    // primaryInput ("amount" or "shares") decides which typed value drives the other one
    private fun applyHoldingInput(
        holding: FundHolding,
        entry: FundEntry,
        amountInput: String,
        sharesInput: String,
        costInput: String,
        primaryInput: String
    ) {
        // Negative inputs clamp to 0; unparsable ones become null and leave their field unchanged.
        val typedAmount = amountInput.trim().toDoubleOrNull()?.coerceAtLeast(0.0)
        val typedShares = sharesInput.trim().toDoubleOrNull()?.coerceAtLeast(0.0)
        val typedCost = costInput.trim().toDoubleOrNull()?.coerceAtLeast(0.0)
        val pricingNav = entry.valuationNav.toDoubleOrNull() ?: 0.0
        val refNav = entry.lastNav.toDoubleOrNull() ?: 0.0

        if (typedCost != null) holding.cost = typedCost
        when (primaryInput) {
            "amount" -> {
                if (typedAmount != null) {
                    holding.currentValue = typedAmount
                    // Shares follow the typed amount at the valuation NAV, e.g. 1000 / 2.5 = 400;
                    // the typed shares and then the old shares are used only when that NAV is not
                    // positive.
                    val inferred = if (pricingNav > 0.0) typedAmount / pricingNav else null
                    holding.shares = inferred ?: typedShares ?: holding.shares
                } else if (typedShares != null) {
                    holding.shares = typedShares
                }
            }
            "shares" -> {
                if (typedShares != null) {
                    holding.shares = typedShares
                    if (pricingNav > 0.0) holding.currentValue = typedShares * pricingNav
                } else if (typedAmount != null) {
                    holding.currentValue = typedAmount
                    if (pricingNav > 0.0) holding.shares = typedAmount / pricingNav
                }
            }
            else -> {
                if (typedShares != null) holding.shares = typedShares
                if (typedAmount != null) {
                    holding.currentValue = typedAmount
                    // Shares are inferred here only when neither typed nor already held.
                    if (pricingNav > 0.0 && holding.shares <= 0.0) {
                        holding.shares = typedAmount / pricingNav
                    }
                }
            }
        }

        // Yesterday's value is rebuilt from shares at the last NAV; otherwise the typed amount
        // seeds it only while it is still unset.
        if (refNav > 0.0 && holding.shares > 0.0) {
            holding.yesterdayValue = holding.shares * refNav
        } else if (holding.yesterdayValue <= 0.0 && typedAmount != null) {
            holding.yesterdayValue = typedAmount
        }

        // A missing cost falls back to the valuation NAV, then to value per share, e.g. 1000 / 400
        // = 2.5.
        if (holding.cost <= 0.0) {
            holding.cost = if (pricingNav > 0.0) {
                pricingNav
            } else if (holding.shares > 0.0 && holding.currentValue > 0.0) {
                holding.currentValue / holding.shares
            } else {
                0.0
            }
        }
    }

}
