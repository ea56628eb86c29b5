package com.example.fundtracker

import com.example.fundtracker.model.FundPerformancePoint
import com.example.fundtracker.model.FundPerformanceRange
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class FundRepository {

    private val RELAXED_FUND_STRONG_WORDS: List<String>

    private val RELAXED_FUND_TOKEN_WORDS: List<String>

    private fun String.toRelaxedFundCoreTokens(): List<String> {
        val cleaned = removeRelaxedFundWeakWords()
        val selectedWords = RELAXED_FUND_TOKEN_WORDS.filter { cleaned.contains(it) }.toMutableList()
        Regex("").findAll(cleaned).forEach { match ->
            val token = match.value
            if (selectedWords.none { word -> token == word || token.contains(word) }) {
                selectedWords += token
            }
        }
        return selectedWords.map { it.trim() }.filter { it.length >= 2 }.distinct()
    }

    private fun sharedStrongFundWords(left: String, right: String): List<String> {
        return RELAXED_FUND_STRONG_WORDS.filter { word -> left.contains(word) && right.contains(word) }
    }

    private fun String.stripRelaxedFundShareClassSuffix(): String {
        return replace(Regex(""), "")
    }

    private fun String.takeStockCode(): String {
        return Regex("").find(this)?.value
            ?: Regex("", RegexOption.IGNORE_CASE).find(this)?.value?.uppercase(Locale.US)
            ?: ""
    }

    private fun String.toAbsoluteNewsUrl(sourceUrl: String): String {
        if (startsWith("https://")) return this
        if (startsWith("http://")) return replaceFirst("http://", "https://")
        if (startsWith("//")) return "https:$this"
        if (startsWith("/")) {
            val source = Regex("""^(https?://[^/]+)""").find(sourceUrl)?.value ?: "https://eastmoney.com"
            return source + this
        }
        return sourceUrl.substringBeforeLast("/", "") + "/" + this
    }

    private fun JSONObject.toFundNavPointOrNull(): FundNavPoint? {
        val date = optFirstString("", "PDATE", "NAVDATE", "NAV_DATE", "date", "Date").normalizeDateText()
        val nav = optFirstString("", "NAV", "NAVNETVALUE", "NAV_VALUE", "", "").toDoubleOrNull() ?: return null
        val accumulateNav = optFirstString("", "ACCUMULATENAV", "", "", "").toDoubleOrNull() ?: nav
        val dayChangePercent = formatFundPercent(
            optFirstString("", "NAVCHGRT", "", "CHANGERATIO", "")
        )
        if (date.isBlank()) return null
        return FundNavPoint(
            date = date,
            nav = nav,
            cumulative = accumulateNav,
            dayChangePercent = dayChangePercent
        )
    }

    private fun Long.toNewsTimeText(): String {
        if (this <= 0L) return ""
        val zone = TimeZone.getTimeZone("Asia/Shanghai")
        val now = Calendar.getInstance(zone, Locale.CHINA)
        val target = Calendar.getInstance(zone, Locale.CHINA).apply { timeInMillis = this@toNewsTimeText }
        val pattern = when {
            now.get(Calendar.YEAR) != target.get(Calendar.YEAR) -> "yyyy-MM-dd"
            now.get(Calendar.DAY_OF_YEAR) != target.get(Calendar.DAY_OF_YEAR) -> ""
            else -> ""
        }
        return SimpleDateFormat(pattern, Locale.CHINA).apply {
            timeZone = zone
        }.format(Date(this))
    }

    private fun String.toNewsTimestamp(): Long {
        val trimmed = trim()
        if (trimmed.isBlank()) return 0L
        trimmed.toLongOrNull()?.let { raw ->
            // 10 位按秒处理，13 位及以上按毫秒处理，其余长度视为无效
            val normalized = when (trimmed.length) {
                in 13..Int.MAX_VALUE -> raw
                10 -> raw * 1000L
                else -> 0L
            }
            return if (normalized.isReasonableNewsTimestamp()) normalized else 0L
        }

        val zone = TimeZone.getTimeZone("Asia/Shanghai")
        val now = Date()
        val todayText = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            .apply { timeZone = zone }
            .format(now)
        val yearText = SimpleDateFormat("yyyy", Locale.CHINA)
            .apply { timeZone = zone }
            .format(now)
        val lastYear = ((yearText.toIntOrNull()
            ?: Calendar.getInstance(zone, Locale.CHINA).get(Calendar.YEAR)) - 1).toString()
        val compact = trimmed
            .replace("", " ")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()

        Regex("").find(compact)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let {
            return System.currentTimeMillis() - it * 60_000L
        }
        Regex("").find(compact)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let {
            return System.currentTimeMillis() - it * 3_600_000L
        }
        if (compact.contains("刚刚")) return System.currentTimeMillis()

        Regex("").find(compact)?.groupValues?.getOrNull(1)?.let { time ->
            val calendar = Calendar.getInstance(zone, Locale.CHINA).apply { add(Calendar.DAY_OF_YEAR, -1) }
            val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .apply { timeZone = zone }
                .format(calendar.time)
            val timestampValue = "$yesterday $time".parseNewsDate("yyyy-MM-dd HH:mm", zone)
            return if (timestampValue.isReasonableNewsTimestamp()) timestampValue else 0L
        }

        Regex("").find(compact)?.groupValues?.getOrNull(1)?.let { time ->
            val timestampValue = "$todayText $time".parseNewsDate("yyyy-MM-dd HH:mm", zone)
            return if (timestampValue.isReasonableNewsTimestamp()) timestampValue else 0L
        }

        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss" to compact,
            "yyyy/MM/dd HH:mm:ss" to compact,
            "yyyy-MM-dd HH:mm" to compact,
            "yyyy/MM/dd HH:mm" to compact,
            "yyyy-MM-dd" to compact,
            "yyyy-MM-dd HH:mm" to "$yearText-$compact",
            "yyyy-MM-dd HH:mm" to "$lastYear-$compact",
            "yyyy-MM-dd HH:mm" to "$todayText $compact"
        )
        for ((pattern, value) in patterns) {
            val timestampValue = value.parseNewsDate(pattern, zone)
            if (timestampValue.isReasonableNewsTimestamp()) return timestampValue
        }
        return 0L
    }

    internal fun String.toPercentNumberOrNull(): Double? {
        return this
            .trim()
            .removePrefix("+")
            .removeSuffix("%")
            .toDoubleOrNull()
    }

    private fun String.toPercentTextOrNull(): String? {
        val number = Regex("")
            .find(this)
            ?.value
            ?.removeSuffix("%")
            ?.toDoubleOrNull()
            ?: return null
        return formatPercent(number)
    }

    internal fun List<FundNavPoint>.toPerformancePoints(
        range: FundPerformanceRange
    ): List<FundPerformancePoint> {
        if (size < 2) return emptyList()
        val latestDate = last().date.parseKlineDate() ?: return emptyList()
        val firstDateText = first().date
        val earliestDate = when (range) {
            FundPerformanceRange.SINCE_START -> firstDateText.parseKlineDate() ?: return emptyList()
            else -> {
                val calendar = Calendar.getInstance(Locale.CHINA).apply { time = latestDate }
                when (range) {
                    FundPerformanceRange.SINCE_START -> Unit
                    FundPerformanceRange.MONTH_1 -> calendar.add(Calendar.MONTH, -1)
                    FundPerformanceRange.MONTH_3 -> calendar.add(Calendar.MONTH, -3)
                    FundPerformanceRange.MONTH_6 -> calendar.add(Calendar.MONTH, -6)
                    FundPerformanceRange.YEAR_1 -> calendar.add(Calendar.YEAR, -1)
                    FundPerformanceRange.YEAR_3 -> calendar.add(Calendar.YEAR, -3)
                }
                calendar.time
            }
        }

        val firstPointDate = firstDateText.parseKlineDate() ?: return emptyList()
        // 数据覆盖区间起点时，取起点当天或之前最近的净值点作为基准
        val baseIndex = if (range == FundPerformanceRange.SINCE_START || firstPointDate.after(earliestDate)) {
            0
        } else {
            indexOfLast { point ->
                val date = point.date.parseKlineDate() ?: return@indexOfLast false
                !date.after(earliestDate)
            }.takeIf { it >= 0 } ?: return emptyList()
        }
        val base = this[baseIndex].cumulative.takeIf { it > 0.0 } ?: return emptyList()
        return drop(baseIndex).map { point ->
            FundPerformancePoint(
                date = point.date,
                returnPercent = ((point.cumulative - base) / base * 100.0).toFloat()
            )
        }.sampleForChart(80)
    }

    private fun String.toRelaxedChineseNumber(): Int? {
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
        if (isBlank()) return null
        if (!contains('十')) return if (length == 1) digits[this[0]] else null
        val parts = split(*charArrayOf(), limit = 2)
        val tens = parts.getOrNull(0)?.takeIf { it.isNotBlank() }?.firstOrNull()?.let { digits[it] } ?: 1
        val units = parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.firstOrNull()?.let { digits[it] } ?: 0
        return (tens * 10 + units).takeIf { it in 1..99 }
    }
}
