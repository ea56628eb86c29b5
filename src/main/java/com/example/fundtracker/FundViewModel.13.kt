package com.example.fundtracker

import com.example.fundtracker.model.AiScreenshotImportItem
import com.example.fundtracker.model.ScreenshotImportCandidate
import java.util.Locale
import unnamed.ab
import unnamed.jk3
import unnamed.nk3
import unnamed.qk3

class FundViewModel : ab() {
    val repository = FundRepository()

    companion object {
        private val fundCodeRegex = Regex("")
    }

    private fun toCsvRow(cells: List<String>): String {
        return cells.joinToString("") { value ->
            if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                "\"" + value.replace("\"", "\"\"") + "\""
            } else {
                value
            }
        }
    }

    private fun toEditableFundCode(text: String): String {
        val exactCode = extractFundCodeToken(text).takeIf { it.isNotBlank() }
        if (exactCode != null) return exactCode
        val digits = buildString {
            text.forEach { char ->
                if (char.isDigit()) append(char)
            }
        }.take(6)
        return digits
    }

    private fun toFundCodeCandidate(text: String): String? {
        val raw = text.trim()
            .trimStart('\uFEFF')
            .trim('"', '\'')
            .replace(" ", "")
        if (raw.isBlank()) return null
        if (raw.matches(Regex(""))) return raw.padStart(6, '0')
        val excelText = Regex("").matchEntire(raw)
        if (excelText != null) return excelText.groupValues[1].padStart(6, '0')
        if (raw.contains('.') || raw.contains(',')) return null
        // Only a single distinct code in the text counts as a candidate.
        return fundCodeRegex.findAll(raw).map { it.value }.toSet().singleOrNull()
    }

    private fun toSignedImportDoubleOrNull(text: String): Double? {
        val clean = filterSignedImportNumberText(text)
        if (clean.isBlank()) return null
        return clean.toDoubleOrNull()
    }

    private fun toImportContentLines(text: String): List<String> {
        return Regex("").split(text)
            .map { line ->
                val stripped = nk3.u0(nk3.u0(line.trim(), ""), "")
                stripped
                    .replace(Regex(""), "")
                    .replace(Regex(""), "")
                    .trim()
            }
            .filter { it.isNotBlank() && !isImportNoiseLine(it) }
    }

    private fun toLooseCsvHoldingImport(text: String): CsvHoldingImport? {
        val rows = parseCsv(text)
        val cells = expandLooseCsvCells(rows.firstOrNull() ?: listOf(text))
        val code = extractFundCode(cells, -1) ?: return null
        val amount = extractHoldingAmount(cells, -1, code) ?: return null
        if (amount <= 0.0) return null
        val costPrice = extractHoldingCostPrice(cells, -1, code, amount)?.toDouble() ?: 0.0
        return CsvHoldingImport(
            code = code,
            amount = amount,
            costPrice = costPrice
        )
    }

    private fun toFundNameSuffixToken(text: String): String? {
        val raw = (splitOcrNameAndColumns(text).c() as CharSequence)
            .replace(Regex(""), "")
            .trim()
        if (raw.isBlank()) return null
        val bracketToken = Regex("").matchEntire(raw)
        if (bracketToken != null) {
            val value = bracketToken.groupValues[1]
            return "" + value.uppercase(Locale.US)
        }
        if (jk3.y(raw, "", true)) return ""
        if (jk3.y(raw, "", true)) return ""
        if (raw.matches(Regex(""))) return raw.uppercase(Locale.US).replace("", "")
        return null
    }

    private fun toPotentialFundName(text: String): String? {
        val cleaned = fundCodeRegex.replace(splitOcrNameAndColumns(text).a() as String, " ")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()
        if (cleaned.length !in 3..32 || cleaned.matches(Regex(""))) return null
        // A name needs at least one letter or CJK ideograph.
        if (cleaned.none { it.isLetter() || it in '\u4e00' until '\ua000' }) return null
        if (listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "").any { cleaned.contains(it) }) return null
        return cleaned.takeIf { hasFundNameKeyword(cleaned) }
    }

    private fun toFundImportSearchQueries(text: String): List<String> {
        val cleaned = normalizeChineseDurationNumbers(
            cleanOcrLine(text)
                .replace("", "")
                .replace("", "")
        )
        val withoutLeadingMetric = cleaned
            .replace(Regex(""), "")
            .trim()
        val withoutFundCode = withoutLeadingMetric.replace(Regex(""), "")
        val strippedQuery = stripFundShareClassSuffix(withoutFundCode)
        val strippedWithoutCode = stripFundShareClassSuffix(withoutLeadingMetric)
        val withoutMetricPrefix = stripFundShareClassSuffix(
            withoutLeadingMetric
                .replace("", "")
                .replace("", "")
                .replace("", "")
        )
        // Cut the query right after each alias it contains.
        val aliasSplitCandidates = listOf("", "", "", "", "", "", "")
            .mapNotNull { alias ->
                val index = strippedQuery.indexOf(alias)
                if (index < 0) null else strippedQuery.take(index + alias.length)
            }
        return listOf(
            withoutLeadingMetric,
            strippedWithoutCode,
            withoutFundCode,
            strippedQuery,
            withoutMetricPrefix
        )
            .plus(aliasSplitCandidates)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { it.take(30) }
            .distinct()
    }

    private suspend fun toScreenshotImportCandidates(items: List<AiScreenshotImportItem>): List<ScreenshotImportCandidate> {
        return mergeScreenshotCandidates(items.mapIndexedNotNull { index, item ->
            val rawCode = extractFundCodeToken(item.code)
            val rawName = cleanOcrLine(item.name)
            if (rawCode.isBlank() && rawName.isBlank()) return@mapIndexedNotNull null
            val resolved = when {
                rawCode.matches(Regex("")) -> repository.searchFunds(rawCode).firstOrNull()
                rawName.isBlank() -> null
                else -> resolveImportedFundName(rawName)
            }
            val code = rawCode.ifBlank { resolved?.code.orEmpty() }
            val name = rawName.ifBlank { resolved?.shortName.orEmpty() }
            val needsManualReview = item.confidence in 0.0..0.72
            ScreenshotImportCandidate(
                "" + index,
                code,
                name,
                toBackupNumber(item.amount.coerceAtLeast(0.0)).ifBlank { "" },
                toBackupNumber(item.profit),
                "",
                if (item.rate != 0.0) toBackupNumber(item.rate) else "",
                item.source.ifBlank { "" },
                code.matches(Regex("")) || name.isNotBlank(),
                item.amount <= 0.0 || needsManualReview || item.warning.isNotBlank(),
                !code.matches(Regex("")) && name.isBlank()
            )
        })
    }

    private fun toSimpleChineseNumber(text: String): Int? {
        val digits = mapOf(
            '零' to 0,
            '一' to 1,
            '二' to 2,
            '两' to 2,
            '三' to 3,
            '四' to 4,
            '五' to 5,
            '六' to 6,
            '七' to 7,
            '八' to 8,
            '九' to 9
        )
        if (text.isBlank()) return null
        if (!text.contains('十')) {
            return if (text.length == 1) digits[text[0]] else null
        }
        val parts = text.split(*charArrayOf(), limit = 2)
        val tens = parts.getOrNull(0)?.let { digits[qk3.U0(it)] } ?: 1
        val ones = parts.getOrNull(1)?.let { digits[qk3.U0(it)] } ?: 0
        return if (tens * 10 + ones in 1..99) tens * 10 + ones else null
    }
}
