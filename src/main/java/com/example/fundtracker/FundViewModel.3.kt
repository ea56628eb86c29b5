package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import unnamed.ab
import unnamed.f52
import unnamed.tf3

class FundViewModel : ab() {
    private val repository = FundRepository()
    private val funds: tf3<FundEntry>
    private val fundEstimationEnabled: f52<Boolean>

    private suspend fun applySingleHoldingImport(item: CsvHoldingImport): HoldingImportResult {
        try {
            val extractedCode = item.code.extractFundCodeToken()
            val code = if (extractedCode.isNotBlank()) extractedCode else item.name.extractFundCodeToken(false)
            val nameLookup = if (code.isBlank() && item.name.isNotBlank()) {
                resolveImportedFundName(item.name)
            } else {
                null
            }
            val resolvedCode = if (code.isNotBlank()) code else nameLookup?.code.orEmpty()
            // Only a code of exactly six digits is accepted.
            if (!resolvedCode.matches(Regex("\\d{6}"))) {
                // When no code came from either field but the name has search candidates, report
                // the match as ambiguous rather than not found.
                return if (code.isBlank() && item.name.isNotBlank() && hasFundNameSearchCandidates(item.name)) {
                    HoldingImportResult(input = item, success = false, message = "名称匹配不唯一/需确认")
                } else {
                    HoldingImportResult(input = item, success = false, message = "未匹配到基金代码")
                }
            }
            val existing = funds.firstOrNull { it.code == resolvedCode }
            val importedShortName = nameLookup?.shortName.orEmpty().ifBlank { item.name }
            val normalizedImportedName = if (importedShortName.isNotBlank()) {
                importedShortName
            } else {
                repository.searchFunds(resolvedCode).firstOrNull()?.shortName.orEmpty()
            }
            val loadValuation = fundEstimationEnabled.value
            val base = existing ?: FundEntry(code = resolvedCode, name = normalizedImportedName)
            val estimate = repository.fetchEstimate(resolvedCode, loadValuation)
            // A failed estimate only rejects new funds; an existing entry is kept with its stored
            // data.
            if (estimate == null && existing == null) {
                return HoldingImportResult(input = item, success = false, message = "未获取到基金信息")
            }
            val updatedEntry = if (estimate != null) buildUpdatedEntry(base, estimate) else base
            val importedEntry = updatedEntry.let { entry ->
                entry.copy(name = normalizedImportedName.ifBlank { entry.name })
            }
            if (existing == null) {
                funds += importedEntry
                appendFundToCustomOrder(resolvedCode)
                ensureFundInWatchlist(importedEntry, refresh = false)
            } else {
                replaceFundEntry(importedEntry)
                ensureFundInWatchlist(importedEntry, refresh = false)
            }
            val inputMode = "amount"
            val amountText = item.amount.toBackupNumber()
            val costText = item.costPrice.toBackupCostPriceNumber()
            val holding = buildHoldingFromInput(
                code = resolvedCode,
                inputMode = inputMode,
                amountInput = amountText,
                sharesInput = "",
                costInput = costText,
                entry = importedEntry,
            )
            // Without a cost price, derive the per-share cost from the holding rate or the holding profit.
            if (item.costPrice <= 0.0) {
                val valuationBase = importedEntry.valuationNav.toDoubleOrNull()
                // Derives total cost, then per share at 78. At 10% with amount 1100 the cost is
                // 1100 / 1.1 = 1000; a profit of 100 on 1100 also gives 1000. A loss larger than
                // the amount becomes 0, then null, leaving cost 0.
                val derivedCost = when {
                    (item.holdingRate != null && item.holdingRate != 0.0 && item.amount > 0.0) ->
                        item.amount / (1.0 + item.holdingRate / 100.0)
                    (item.holdingProfit != null && item.amount > 0.0) ->
                        (item.amount - item.holdingProfit).coerceAtLeast(0.0)
                    else -> null
                }?.takeIf { it > 0.0 }
                // Shares come from buildHoldingFromInput, so without a positive valuation NAV
                // there are no shares and cost stays 0.
                holding.cost = if (derivedCost != null && holding.shares > 0.0) derivedCost / holding.shares else 0.0
            }
            updateHoldingValuation(holding, importedEntry)
            replaceHolding(holding.copy())
            return HoldingImportResult(input = item, success = true)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, including parse errors, is reported as a network or interface
            // failure.
            return HoldingImportResult(input = item, success = false, message = "网络或接口失败")
        }
    }
    companion object {
    /**
     * True only when the divisor lies in (0, 100] and differs from the dividend.
     */
    @JvmStatic
    fun isValidPercentChange(dividend: Double, divisor: Double): Boolean = 
        divisor > 0.0 && divisor != dividend && divisor <= 100.0
    }
    private fun attachAdjacentFundNameSuffix(lines: List<String>, nameIndex: Int, baseName: String): String {
        if (baseName.isBlank()) return baseName
        val suffixTokens = mutableListOf<String>()
        // Takes at most the next two lines and stops at the first that is not a suffix token; all
        // whitespace is then stripped.
        for (offset in 1..2) {
            val line = lines.getOrNull(nameIndex + offset) ?: break
            val token = line.toFundNameSuffixToken() ?: break
            suffixTokens.add(token)
        }
        if (suffixTokens.isEmpty()) return baseName
        return (baseName + suffixTokens.joinToString(""))
            .replace(Regex("\\s+"), "")
    }
    private fun buildFallbackImportedHolding(item: CsvHoldingImport): FundHolding {
        return FundHolding(
            code = item.code,
            shares = if (item.costPrice > 0.0) item.amount / item.costPrice else 0.0,
            cost = item.costPrice,
            currentValue = item.amount,
            yesterdayValue = item.amount,
        )
    }
    private fun buildHoldingFromInput(
        code: String,
        inputMode: String,
        amountInput: String,
        sharesInput: String,
        costInput: String,
        entry: FundEntry
    ): FundHolding {
        val holding = FundHolding(code = code)
        val valuationNav = entry.valuationNav.toDoubleOrNull() ?: 0.0
        val lastNav = entry.lastNav.toDoubleOrNull() ?: 0.0
        val costInputValue = costInput.toDoubleOrNull() ?: 0.0
        when (inputMode) {
            "amount" -> {
                val enteredAmount = amountInput.toDoubleOrNull() ?: 0.0
                // Shares are the amount at the valuation NAV, e.g. 1000 at 2.5 gives 400. Without
                // a NAV, shares stay 0 and currentValue keeps the raw amount.
                holding.shares = if (valuationNav > 0.0) enteredAmount / valuationNav else 0.0
                holding.currentValue = if (valuationNav > 0.0) holding.shares * valuationNav else enteredAmount
                holding.cost = when {
                    costInputValue > 0.0 -> costInputValue
                    valuationNav > 0.0 -> valuationNav
                    holding.shares > 0.0 && enteredAmount > 0.0 -> enteredAmount / holding.shares
                    else -> 0.0
                }
                // Falls back to currentValue so a holding without a last NAV shows no daily
                // change.
                holding.yesterdayValue = if (lastNav > 0.0 && holding.shares > 0.0) holding.shares * lastNav else holding.currentValue
            }
            "shares" -> {
                holding.shares = sharesInput.toDoubleOrNull() ?: 0.0
                holding.currentValue = if (valuationNav > 0.0) holding.shares * valuationNav else 0.0
                holding.cost = if (costInputValue > 0.0) costInputValue else valuationNav
                holding.yesterdayValue = if (lastNav > 0.0) holding.shares * lastNav else holding.currentValue
            }
        }
        return holding
    }
}
