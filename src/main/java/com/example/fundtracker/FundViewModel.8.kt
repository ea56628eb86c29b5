package com.example.fundtracker

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.FundTypeFilter
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchStockQuote
import com.example.fundtracker.model.WatchlistItem
import java.util.Locale

class FundViewModel(application: Application) : AndroidViewModel(application) {
    val repository = FundRepository()

    private val funds = mutableStateListOf<FundEntry>()
    private val customFundOrder = mutableStateListOf<String>()

    // 主界面状态
    private val showAddDialog = mutableStateOf(false)
    private val pendingFundCode = mutableStateOf("")
    private val pendingFundName = mutableStateOf("")
    private val pendingFundType = mutableStateOf("")
    private val holdingAmountInput = mutableStateOf("")
    private val holdingSharesInput = mutableStateOf("")
    private val holdingCostInput = mutableStateOf("")

    // 自选状态
    private val watchlistItems = mutableStateListOf<WatchlistItem>()

    private val monthReturnOf: (WatchStockQuote) -> Double? =
        { quote -> quote.returns.month.percentValue() }

    private fun normalizeFundCustomOrder(persist: Boolean = true) {
        val fundCodes = funds.map { fund -> fund.code }.toSet()
        val savedValidCodes = customFundOrder
            .map { code -> code.trim() }
            .filter { code -> code in fundCodes }
            .distinct()
        // Saved codes still held keep their order, then codes not yet listed follow in fund order:
        // saved [B, X, A] with funds [A, B, C] gives [B, A, C].
        val normalized = savedValidCodes + funds
            .map { fund -> fund.code }
            .filterNot { code -> code in customFundOrder }
        // It writes and saves only when the order actually changes.
        if (normalized != customFundOrder.toList()) {
            customFundOrder.clear()
            customFundOrder.addAll(normalized)
            if (persist) saveFundCustomOrder()
        }
    }

    private fun normalizeFundTypeFilters(
        filters: Set<FundTypeFilter>
    ): Set<FundTypeFilter> {
        // Only ALL is removed, so a set holding just ALL becomes empty.
        return filters
            .filterNot { filter -> filter == FundTypeFilter.ALL }
            .toSet()
    }

    private fun normalizeWatchlistOrder() {
        // The sort keeps the current order on ties, then renumbers from 0 with no gaps; it always
        // saves, even when nothing moved.
        val normalized = watchlistItems
            .sortedBy { item -> item.order }
            .mapIndexed { index, item -> item.copy(order = index) }
        watchlistItems.clear()
        watchlistItems.addAll(normalized)
        saveWatchlist()
    }

    // 成本若明显是总金额而非单价，则按份额折算为成本价
    private fun normalizeHoldingCostPrice(holding: FundHolding, entry: FundEntry?): Boolean {
        // Zero or negative shares would make the division below meaningless, so such holdings are
        // left unchanged.
        if (holding.shares <= 0.0 || holding.cost <= 0.0) return false
        val currentUnitPrice = when {
            holding.currentValue > 0.0 -> holding.currentValue / holding.shares
            entry != null -> entry.valuationNav.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
        // With shares 1000 and value 1500 the unit price is 1.5; a cost of 1200 exceeds 7.5, so it
        // becomes 1.2. Without any price, a cost of 100 or more counts as a total.
        val looksLikeAmount = if (currentUnitPrice > 0.0) {
            holding.cost > currentUnitPrice * 5.0
        } else {
            holding.cost >= 100.0
        }
        if (!looksLikeAmount) return false
        // This changes the holding itself; true tells the caller the cost was rewritten.
        holding.cost /= holding.shares
        return true
    }

    private fun String.normalizeHeaderCell(): String = trim()
        .replace(" ", "")
        .replace("　", "")

    // 表头与首行数据粘在同一行时，在表头后断行
    private fun String.normalizePastedHoldingTableText(): String =
        Regex("(\u57fa\u91d1\u540d\u79f0\\s*[|\uff5c]\\s*\u57fa\u91d1\u4ee3\u7801\\s*[|\uff5c]\\s*\u6301\u6709\u91d1\u989d\\s*[|\uff5c]\\s*\u6301\u6709\u6536\u76ca\\s*[|\uff5c]\\s*\u6301\u4ed3\u6210\u672c\u4ef7)\\s+")
            .replace(this, "\$1\n")

    private fun String.normalizedFundNameForMatch(): String {
        // Full-width brackets become ASCII first, so the bracket removal covers both forms.
        val lowered = lowercase(Locale.CHINA)
            .replace("\uff08", "(")
            .replace("\uff09", ")")
        val withoutBrackets = Regex("\\([^)]*\\)").replace(lowered, "")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u7f8e\u5143", "")
            .replace("\u6e2f\u5e01", "")
        return stripFundShareClassSuffix(
            normalizeChineseDurationNumbers(
                Regex("[\\s\u00b7\u2022,\uff0c\u3002:\uff1a/\\\\_-]+").replace(withoutBrackets, "")
            )
        )
    }

    private fun String.normalizedHeaderText(): String {
        // A leading BOM from exported files would otherwise stop the header from matching.
        val lowered = trim().trimStart('\uFEFF').lowercase(Locale.US)
        return Regex("[\\s_\\-\uff08\uff09()]+").replace(lowered, "")
            .replace("\u4eba\u6c11\u5e01", "")
            .replace("\u5143", "")
    }

    private fun openAddDialog(code: String, name: String, fundType: String) {
        // A fund already in the list is refused before any dialog state is touched.
        if (funds.any { fund -> fund.code == code }) {
            showMessage("\u8be5\u57fa\u91d1\u5df2\u5728\u9996\u9875\u5217\u8868\u4e2d")
            return
        }
        pendingFundCode.value = code
        pendingFundName.value = name
        pendingFundType.value = fundType
        // Inputs are cleared so values from an earlier dialog are not carried over.
        holdingAmountInput.value = ""
        holdingSharesInput.value = ""
        holdingCostInput.value = ""
        showAddDialog.value = true
    }

    private fun openExternalUrl(url: String) {
        val application: Context = getApplication<Application>()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from the application context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(intent)
    }

    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var index = 0

        while (index < text.length) {
            val char = text[index]
            when {
                // Inside quotes a doubled quote is one literal quote; the extra step skips its
                // second half.
                char == '"' && inQuotes && index + 1 < text.length && text[index + 1] == '"' -> {
                    cell.append('"')
                    index++
                }
                // Any other quote toggles quoting, even mid-cell, and is never copied into the
                // cell.
                char == '"' -> {
                    inQuotes = !inQuotes
                }
                char == ',' && !inQuotes -> {
                    row.add(cell.toString())
                    cell.clear()
                }
                (char == '\n' || char == '\r') && !inQuotes -> {
                    // CRLF counts as a single row break, so Windows text gives no empty rows
                    // between lines.
                    if (char == '\r' && index + 1 < text.length && text[index + 1] == '\n') {
                        index++
                    }
                    row.add(cell.toString())
                    rows.add(row.toList())
                    row.clear()
                    cell.clear()
                }
                else -> cell.append(char)
            }
            index++
        }
        // The last row is always added, so empty text gives one row with one empty cell, and a
        // trailing newline adds a row like that too.
        row.add(cell.toString())
        rows.add(row.toList())
        return rows
    }

    private fun parseFundAmountImports(rawCsv: String): List<CsvHoldingImport> {
        val expandedRows = parseCsv(rawCsv).map(::expandLooseCsvCells)

        val nonBlankRows = expandedRows
            .filter { row -> row.any { cell -> cell.isNotBlank() } }

        val structuredImports = if (nonBlankRows.isNotEmpty()) {
            parseStructuredFundAmountImports(nonBlankRows)
        } else {
            emptyList()
        }
        // Loose line parsing runs only when the structured pass finds nothing.
        if (structuredImports.isNotEmpty()) return structuredImports

        return parseLooseFundAmountImports(rawCsv)
    }

    private fun parseLooseFundAmountImports(rawCsv: String): List<CsvHoldingImport> {
        val imports = linkedMapOf<String, CsvHoldingImport>()
        rawCsv.split(Regex("\\r\\n|\\n|\\r"))
            .map { line -> line.trim().trimStart('\uFEFF') }
            .filter { line -> line.isNotBlank() }
            .forEach { line ->
                val candidate = toLooseCsvHoldingImport(line) ?: return@forEach
                // Repeated codes merge: amounts add up, the latest positive cost wins, and the
                // first position is kept.
                val previous = imports[candidate.code]
                imports[candidate.code] = previous?.copy(
                    amount = previous.amount + candidate.amount,
                    costPrice = candidate.costPrice.takeIf { cost -> cost > 0.0 } ?: previous.costPrice
                ) ?: candidate
            }
        return imports.values.toList()
    }

    private fun parseLoosePastedHoldingDrafts(lines: List<String>): List<PastedHoldingDraft> {
        return lines.mapNotNull { line ->
            if (isImportNoiseLine(line)) return@mapNotNull null
            val code = line.extractFundCodeToken(false)
            val name = extractPastedFundName(line, code)
            if (code.isBlank() && name.isBlank()) return@mapNotNull null
            // Forbidden words keep profit, share or cost figures from being read as the amount; a
            // negative labeled value falls back to the loose guess.
            val amount = line.extractLabeledImportNumber(
                labels = listOf("持有金额", "持仓金额", "持有市值", "当前金额", "市值", "金额"),
                forbidden = listOf("收益", "收益率", "份额", "成本")
            )?.takeIf { value -> value >= 0.0 } ?: extractLooseAmountCandidate(line, code)
            PastedHoldingDraft(
                code = code,
                name = name,
                amount = amount,
                profit = line.extractLabeledImportNumber(listOf("持有收益", "累计收益", "持仓收益", "盈亏"), listOf("率")),
                costPrice = line.extractLabeledImportNumber(listOf("持仓成本价", "成本价", "成本净值"), emptyList())
                    ?.takeIf { value -> value > 0.0 }
            )
        }.take(50)
    }

    private suspend fun parsePastedHoldingCandidates(text: String): List<ScreenshotImportCandidate> {
        val lines = text.normalizePastedHoldingTableText().toImportContentLines()
        if (lines.isEmpty()) return emptyList()
        val tableDrafts = parsePastedTableDrafts(lines)
        // Table parsing wins; loose line parsing runs only when it finds no rows.
        val drafts = tableDrafts.ifEmpty { parseLoosePastedHoldingDrafts(lines) }
        return drafts.mapIndexedNotNull { index, draft ->
            val codeFromCode = draft.code.extractFundCodeToken()
            val code = codeFromCode.ifBlank { draft.name.extractFundCodeToken(false) }
            val matched = when {
                code.isNotBlank() -> repository.searchFunds(code).firstOrNull()
                draft.name.isNotBlank() -> resolveImportedFundName(draft.name)
                else -> null
            }
            val finalCode = code.ifBlank { matched?.code.orEmpty() }
            // The pasted name is preferred over the matched short name.
            val finalName = draft.name.ifBlank { matched?.shortName.orEmpty() }
            if (finalCode.isBlank() && finalName.isBlank()) return@mapIndexedNotNull null
            ScreenshotImportCandidate(
                idSuffix = "paste_$index",
                code = finalCode,
                name = finalName,
                amount = draft.amount?.coerceAtLeast(0.0)?.toBackupNumber()?.takeIf { it.isNotBlank() } ?: "0",
                profit = draft.profit?.toBackupNumber().orEmpty(),
                costPrice = draft.costPrice
                    ?.takeIf { value -> value > 0.0 }
                    ?.toBackupCostPriceNumber()
                    .orEmpty(),
                sourceName = "粘贴",
                codeNameNeedsReview = finalCode.matches(Regex("\\d{6}")) || finalName.isNotBlank(),
                amountNeedsReview = draft.amount == null || draft.amount <= 0.0,
                recognitionWarning = finalCode.matches(Regex("\\d{6}")).not() && finalName.isBlank()
            )
        }.take(50)
    }
}
