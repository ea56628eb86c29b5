package com.example.fundtracker

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import com.example.fundtracker.model.IndexData
import com.example.fundtracker.model.PeriodReturnSet
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.util.UUID

class FundViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = FundRepository()
    private lateinit var prefs: SharedPreferences
    private lateinit var aiServiceEndpointStr: MutableStateFlow<String>
    private lateinit var marketIndices: List<IndexData>

    // Returns the amount and whether it was only inferred from surrounding lines.
    private fun List<String>.extractScreenshotAmount(fundCode: String): Pair<Double?, Boolean> {
        val amounts = mapIndexedNotNull { index, line ->
            if (line.isScreenshotAmountLine()) {
                line.extractImportAmounts(fundCode).ifEmpty {
                    // Look at up to four following lines for a usable amount.
                    asSequence()
                        .drop(index + 1)
                        .take(4)
                        .filter { it.isScreenshotCostLine() || it.contains("收益") || it.contains("涨跌") }
                        .map { candidate -> candidate.extractImportAmounts(fundCode).filter { it >= 10.0 } }
                        .firstOrNull { it.isNotEmpty() }
                        .orEmpty()
                }.firstOrNull()
            } else {
                null
            }
        }.filter { it > 0.0 }
        // An amount found from amount lines wins and is reported as not inferred.
        if (amounts.isNotEmpty()) return amounts.first() to false

        val contextualAmount = asSequence()
            .filter { it.isScreenshotFundLine() }
            .flatMap { line -> line.extractImportAmounts(fundCode).asSequence() }
            .firstOrNull { it >= 10.0 }
        // The fallback marks the result as inferred only when it found a value; otherwise it
        // returns null with false.
        return contextualAmount to (contextualAmount != null)
    }

    private fun List<String>.extractScreenshotCostPrice(fundCode: String): Double? =
        flatMapIndexed { index, line ->
            if (line.isScreenshotCostLine()) {
                line.extractImportAmounts(fundCode).ifEmpty {
                    // When the cost label line has no number, the value is taken from the next
                    // line.
                    getOrNull(index + 1)?.extractImportAmounts(fundCode).orEmpty()
                }
            } else {
                emptyList()
            }
        }.filter { it > 0.0 && it <= 100.0 }.firstOrNull()

    private fun extractScreenshotFundName(lines: List<String>, codeIndex: Int, code: String): String {
        lines[codeIndex]
            .replace(code, " ")
            .toPotentialFundName()
            ?.let { return attachAdjacentFundNameSuffix(lines, codeIndex, it) }
        // Looks up to four lines above, nearest first, without going below index 0.
        for (index in (codeIndex - 1) downTo (codeIndex - 4).coerceAtLeast(0)) {
            lines[index].toPotentialFundName()
                ?.let { return attachAdjacentFundNameSuffix(lines, index, it) }
        }
        return ""
    }

    private fun String.filterImportNumberText(): String =
        Regex("\\d+(?:\\.\\d+)?")
            .find(trim().replace(",", "").replace("¥", "").replace("￥", ""))
            ?.value
            .orEmpty()
            .take(16)

    private fun String.filterSignedImportNumberText(): String =
        Regex("[+-]?\\d+(?:\\.\\d+)?")
            .find(
                trim()
                    .replace(",", "")
                    .replace("¥", "")
                    .replace("￥", "")
                    .replace("元", "")
                    .replace("＋", "+")
                    .replace("－", "-")
                    .replace("−", "-")
            )
            ?.value
            .orEmpty()
            .take(16)

    private fun PeriodReturnSet.hasAnyWatchValue(): Boolean =
        listOf(week, month, threeMonth, sixMonth, year, threeYear, sinceStart)
            .any { it.hasWatchValue() }

    private fun String.hasFundNameKeyword(): Boolean =
        listOf(
            "基金", "混合", "股票", "债券", "指数", "货币", "ETF", "LOF", "FOF",
            "联接", "QDII", "C类", "A类", "中证", "沪深", "创业板", "科创",
            "恒生", "纳斯达克", "标普", "红利", "白酒", "消费", "医疗", "新能源",
            "半导体", "芯片", "军工", "证券", "银行", "黄金", "债"
        ).any { contains(it, ignoreCase = true) }

    private suspend fun hasFundNameSearchCandidates(name: String): Boolean =
        name.toFundImportSearchQueries().any { query ->
            repository.searchFunds(query).isNotEmpty()
        }

    private fun String.hasFundNameTextSignal(): Boolean =
        any { it.isLetter() || it in '\u4E00'..'\u9FFF' }

    private fun String.hasWatchValue(): Boolean =
        trim().let { it.isNotBlank() && it != "-" && it != "--" }

    private fun installApk(file: File) {
        val app = getApplication<Application>()
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Starting an activity from the application context requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        app.startActivity(intent)
    }

    private fun installId(): String {
        // A blank stored id is replaced with a new one. prefs must be initialised before this
        // call.
        prefs.getString("install_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    private fun isAiScreenshotImportConfigured(): Boolean =
        aiServiceEndpointStr.value.isNotBlank()

    private fun isCnModelMarketOpen(): Boolean =
        marketIndices.any {
            // An empty index list gives false.
            it.status == "开盘" && (it.secid.startsWith("0.") || it.secid.startsWith("1."))
        }

    private fun String.isFundCodeHeader(): Boolean {
        val text = normalizedHeaderText()
        return text in listOf("基金代码", "代码", "fundcode", "code")
    }

    private fun String.isHoldingAmountHeader(): Boolean {
        val text = normalizedHeaderText()
        return text in listOf(
            "持有金额", "持仓金额", "当前市值", "持仓市值", "市值",
            "金额", "投入金额", "amount", "currentvalue", "holdingamount",
            "holdingvalue", "marketvalue", "value"
        )
    }

    private fun String.isHoldingCostPriceHeader(): Boolean {
        val text = normalizedHeaderText()
        return text in listOf(
            "持仓成本价", "成本价", "持有成本价", "成本净值", "持仓成本", "成本",
            "costprice", "holdingcostprice"
        )
    }

    private fun List<String>.isHoldingImportHeader(): Boolean {
        val text = joinToString("")
        return text.contains("基金") &&
                (text.contains("金额") || text.contains("市值")) &&
                (text.contains("代码") || text.contains("名称"))
    }

    private fun String.isImportNoiseLine(): Boolean {
        val text = trim()
        if (text.isBlank()) return true
        if (text.matches(Regex("^[-|:\\s]+$"))) return true
        if (text.contains("合计") || text.contains("总资产") || text.contains("总计")) return true
        val noiseWords = listOf("以下", "识别结果", "说明", "注意", "要求", "仅供参考", "不要输出", "截图中")
        val isNoise = noiseWords.any { text.contains(it) }
        // 说明行不含表格分隔符或基金代码时，才按噪声过滤。
        if (isNoise && !text.contains("|") && fundCodeRegex.find(text) == null) return true
        return false
    }

    private fun isLikelyScreenshotFundCode(lines: List<String>, index: Int, code: String): Boolean {
        val line = lines.getOrElse(index) { "" }
        val compact = line.normalizedHeaderText()
        // Header text or a "代码" label joined to the code is decisive and is checked before any
        // rejection rule.
        if (compact.contains("基金代码") || compact == "代码" || compact.contains("代码$code")) return true
        if (line.isScreenshotAmountLine()) return false
        // A code-like number on the line right after an amount line is rejected as a fund code.
        if (lines.getOrNull(index - 1)?.isScreenshotAmountLine() == true) return false

        val metricWords = listOf("金额", "市值", "收益", "盈亏", "净值", "份额", "成本", "涨跌", "资产")
        if (metricWords.any { compact.contains(it) }) return false
        if (line.replace(code, " ").toPotentialFundName() != null) return true

        // A fund name within three lines around the code also counts.
        val start = (index - 3).coerceAtLeast(0)
        // The window is clamped to the list bounds and skips the code line itself.
        val end = (index + 3).coerceAtMost(lines.size - 1)
        return (start..end).any { i ->
            i != index && lines[i].toPotentialFundName() != null
        }
    }

    private fun List<String>.isMarkdownSeparatorRow(): Boolean =
        isNotEmpty() && all { cell -> cell.trim().matches(Regex(":?-{2,}:?")) }

    private fun String.isOcrTableNumberToken(): Boolean {
        val text = trim()
            .trim(',', '，', ':', '：')
            .replace("¥", "")
            .replace("￥", "")
            .replace(",", "")
        if (!text.matches(Regex("[+-]?\\d+(?:\\.\\d+)?%?"))) return false
        // A bare number needs a decimal point, a percent sign or at least four digits. "3.5" and
        // "1234" qualify, "12" does not.
        return text.contains(".") || text.contains("%") || text.filter(Char::isDigit).length >= 4
    }

    private fun String.isSameFundCodeToken(fundCode: String): Boolean {
        val compact = replace(",", "")
        // OCR can drop leading zeros or append a zero fraction, so "1,234.00" still matches fund
        // code "001234". Seven or more digits never match.
        val match = Regex("^(\\d{1,6})(?:\\.0+)?$").matchEntire(compact) ?: return false
        val code = match.groupValues[1]
        return code.padStart(6, '0') == fundCode
    }

    companion object {
        /**
         * Matches exactly six digits that are not part of a longer digit run, so "1234567" yields
         * no match.
         */
        private val fundCodeRegex = Regex("(?<!\\d)\\d{6}(?!\\d)")
    }
}
