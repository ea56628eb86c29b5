package com.example.fundtracker

import androidx.lifecycle.ViewModel
import com.example.fundtracker.model.ScreenshotImportCandidate
import com.example.fundtracker.model.WatchStockQuote

class FundViewModel : ViewModel() {
    private val repository = FundRepository()

    /**
     * Drops rows with fewer than three cells and markdown separator rows, then treats the first
     * recognised header row as the header. Without a header the paste yields nothing.
     */
    private fun parsePastedTableDrafts(lines: List<String>): List<PastedHoldingDraft> {
        val rows = lines
            .map { splitImportCells(it) }
            .filter { it.size >= 3 && !isMarkdownSeparatorRow(it) }
        val headerIndex = rows.indexOfFirst { row -> isHoldingImportHeader(row) }
        if (headerIndex < 0) return emptyList()

        val header = rows[headerIndex].map { normalizeHeaderCell(it) }
        val nameIndex = header.indexOfFirst { h -> h.contains("基金名称") || h == "名称" || h.contains("基金") }
        val codeIndex = header.indexOfFirst { h -> h.contains("基金代码") || h == "代码" || h.contains("编码") }
        // Headers that mention 收益 are excluded so that a profit column is never taken as the
        // amount.
        val amountIndex = header.indexOfFirst { h ->
            (h.contains("持有金额") || h.contains("持仓金额") || h.contains("持有市值") || h.contains("当前金额") || h == "市值" || h == "金额") && !h.contains("收益")
        }
        // Headers containing 率 are excluded so that a profit-rate column is not read as an
        // absolute profit.
        val profitIndex = header.indexOfFirst { h ->
            (h.contains("持有收益") || h.contains("累计收益") || h.contains("持仓收益") || h.contains("盈亏")) && !h.contains("率")
        }
        val costIndex = header.indexOfFirst { h ->
            h.contains("持仓成本价") || h.contains("成本价") || h.contains("成本净值")
        }
        // A row with far more cells than the header holds several holdings pasted on one line.
        val dataRows = rows
            .drop(headerIndex + 1)
            .flatMap { row ->
                if (row.size > header.size + 2) splitFlatPastedHoldingRows(row, header.size) else listOf(row)
            }

        return dataRows.mapNotNull { row ->
            if (row.any { it.contains("合计") || it.contains("总资产") }) return@mapNotNull null
            val codeCell = row.getOrNull(codeIndex).orEmpty()
            // A code cell that parses as an amount is not mined for a code, since its digits
            // belong to a number.
            var fundCode = if (looksLikeImportAmountCell(codeCell)) "" else codeCell.extractFundCodeToken().orEmpty()
            if (fundCode.isBlank()) {
                // Fall back to the first code-like cell outside the numeric columns.
                val skipColumns = listOf(amountIndex, profitIndex, costIndex).filter { it >= 0 }.toSet()
                fundCode = row.withIndex()
                    .filter { it.index !in skipColumns }
                    .mapNotNull { it.value.extractFundCodeToken(false).takeIf { code -> code.isNotBlank() } }
                    .firstOrNull()
                    .orEmpty()
            }
            val fundName = row.getOrNull(nameIndex)?.cleanPastedFundName().orEmpty()
            // Negative amounts become null, profit keeps its sign, and cost price must be strictly
            // positive.
            val amount = row.getOrNull(amountIndex)?.toSignedImportDoubleOrNull()?.takeIf { it >= 0.0 }
            val profit = row.getOrNull(profitIndex)?.toSignedImportDoubleOrNull()
            val costPrice = row.getOrNull(costIndex)?.toSignedImportDoubleOrNull()?.takeIf { it > 0.0 }
            // A row needs at least a code or a name to become a draft.
            if (fundCode.isBlank() && fundName.isBlank()) return@mapNotNull null
            PastedHoldingDraft(fundCode, fundName, amount, profit, costPrice)
        }
    }

    private suspend fun parseScreenshotImportCandidates(text: String): List<ScreenshotImportCandidate> {
        val lines = text.split(Regex("\\r\\n|\\n|\\r"))
            .map { it.cleanOcrLine() }
            .filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        val sourceType = detectScreenshotSource(lines)
        val drafts = buildScreenshotDrafts(lines, sourceType)
        return drafts
            .mapIndexed { index, draft ->
                val codeFromCode = draft.code.extractFundCodeToken().orEmpty()
                val codeFromName = if (codeFromCode.isNotBlank()) {
                    codeFromCode
                } else {
                    draft.name.extractFundCodeToken(false).orEmpty()
                }
                val searchResult = when {
                    codeFromName.isNotBlank() -> repository.searchFunds(codeFromName).firstOrNull()
                    draft.name.isNotBlank() -> resolveImportedFundName(draft.name)
                    else -> null
                }
                // The search result only fills gaps; a code or name read from the screenshot
                // always wins.
                val code = codeFromName.ifBlank { searchResult?.code.orEmpty() }
                val name = draft.name.ifBlank { searchResult?.shortName.orEmpty() }
                val amount = draft.amount?.toBackupNumber()?.takeIf { it.isNotBlank() } ?: "0"
                val cumulativeProfit = draft.profit?.toBackupNumber().orEmpty()
                val costPrice = draft.costPrice?.toBackupCostPriceNumber().orEmpty()
                // Missing amounts are stored as "0" and flagged uncertain. Selection requires a
                // six-digit code or a name, and needsManualEdit marks exactly the rows that have
                // neither.
                ScreenshotImportCandidate(
                    id = "ocr_$index",
                    code = code,
                    name = name,
                    amount = amount,
                    cumulativeProfit = cumulativeProfit,
                    costPrice = costPrice,
                    sourceType = sourceType,
                    selected = code.matches(Regex("\\d{6}")) || name.isNotBlank(),
                    amountUncertain = draft.amountUncertain || draft.amount == null,
                    needsManualEdit = code.matches(Regex("\\d{6}")).not() && name.isBlank()
                )
            }
            .let { mergeScreenshotCandidates(it) }
    }

    private fun parseStructuredFundAmountImports(rows: List<List<String>>): List<CsvHoldingImport> {
        // rows must be non-empty, because first() throws otherwise. The BOM is trimmed so the
        // first header cell still matches.
        val firstRow = rows.first().map { it.trim().trim('\uFEFF') }
        val codeIndex = firstRow.indexOfFirst { cell -> isFundCodeHeader(cell) }
        val amountIndex = firstRow.indexOfFirst { cell -> isHoldingAmountHeader(cell) }
        val costPriceIndex = firstRow.indexOfFirst { cell -> isHoldingCostPriceHeader(cell) }
        // With no recognised header every row is data, and -1 tells the extractors to search the
        // row themselves.
        val hasHeader = codeIndex >= 0 || amountIndex >= 0 || costPriceIndex >= 0
        val dataRows = if (hasHeader) rows.drop(1) else rows

        return dataRows
            .mapNotNull { row ->
                val code = row.extractFundCode(if (hasHeader) codeIndex else -1)
                    ?: return@mapNotNull null
                val amount = row.extractHoldingAmount(if (hasHeader) amountIndex else -1, code)
                    ?: return@mapNotNull null
                val costPrice = extractHoldingCostPrice(row, if (hasHeader) costPriceIndex else -1, code, amount)
                CsvHoldingImport(code, amount, costPrice ?: 0.0)
            }
            .filter { it.amount > 0.0 }
            .groupBy { it.code }
            .map { (code, items) ->
                CsvHoldingImport(
                    code = code,
                    amount = items.sumOf { it.amount },
                    costPrice = items.map { it.costPrice }.lastOrNull { it > 0.0 } ?: items.first().costPrice
                )
            }
    }

    private fun percentValue(value: String): Double? {
        val clean = value.trim()
        // "-" and "--" mean no value. For example, "+12.5%" becomes 12.5.
        if (clean.isBlank() || clean == "-" || clean == "--") return null
        return clean.removePrefix("+").removeSuffix("%").toDoubleOrNull()
    }

    private fun csvField(value: String): String {
        // Standard CSV quoting, so a"b becomes "a""b" and a,b becomes "a,b".
        val escaped = value.replace("\"", "\"\"")
        return if (escaped.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"$escaped\""
        } else {
            escaped
        }
    }

    private fun isWatchedStock(keys: Set<String>, quote: WatchStockQuote): Boolean {
        return keys.contains(watchItemKey(quote.code, quote.secid))
    }
}
