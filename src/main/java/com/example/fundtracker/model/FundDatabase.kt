/*
 * Holds a fixed fund list and index catalogue, and sorts funds and indices into types, tags,
 * sectors and markets by matching keywords against lowercased name and type text. Fund search
 * filters the static list. Every fund classifier goes through classifyFundProfile or
 * classifyFundType, and an entry's own fundTypeFilter overrides the derived type. Each index
 * routine passes secids through migrateIndexSecid so that legacy and current IDs compare equal.
 * sortHomeIndices also orders live data by which markets are open at the device's current clock
 * time.
 */
package com.example.fundtracker.model

import java.util.Calendar
import java.util.Locale

object FundDatabase {
    /**
     * Matched as substrings against already-lowercased text, which is why "qdii" is lowercase. The
     * same list drives the OVERSEAS tag, the GLOBAL type and the "海外" sector, so a QDII fund
     * always counts as GLOBAL.
     */
    private val GLOBAL_KEYWORDS = listOf(
        "全球", "qdii", "海外", "美国", "美股", "港股", "纳斯达克", "标普", "恒生",
        "亚太", "欧洲", "印度", "越南", "日本", "德国", "法国", "英国", "亚洲",
        "新兴市场", "成熟市场", "海外中国", "中概", "美元", "港币"
    )

    /**
     * Labels returned by classifyIndexMarket; they are also the keys of marketIndices and the
     * entries of activeIndexMarketOrder.
     */
    const val MARKET_CN = "沪深京"
    const val MARKET_HK = "港股"
    const val MARKET_US = "美股"
    const val MARKET_OTHER = "其他"

    private val funds = listOf(
        FundEntry("000001", "华夏成长混合"),
        FundEntry("000002", "华夏均衡优选混合"),
        FundEntry("000003", "华夏策略精选混合"),
        FundEntry("000005", "华夏回报混合"),
        FundEntry("000006", "华夏红利混合"),
        FundEntry("000008", "华夏优选股票"),
        FundEntry("000010", "华夏行业精选混合"),
        FundEntry("000011", "华夏经典混合"),
        FundEntry("000015", "华夏新经济混合"),
        FundEntry("000021", "华夏沪深300ETF"),
        FundEntry("000025", "华夏医疗健康混合"),
        FundEntry("000031", "华夏全球股票"),
        FundEntry("000041", "华夏复兴混合"),
        FundEntry("000051", "华夏能源革新混合"),
        FundEntry("000071", "华夏新活力混合"),
        FundEntry("000091", "华夏消费升级混合"),
        FundEntry("000101", "华夏创新未来混合"),
        FundEntry("110022", "易方达消费行业"),
        FundEntry("110023", "易方达医疗健康"),
        FundEntry("110025", "易方达新兴成长"),
        FundEntry("110026", "易方达创新驱动"),
        FundEntry("110027", "易方达大健康主题"),
        FundEntry("519674", "银河创新成长混合"),
        FundEntry("519677", "银河创意混合"),
        FundEntry("670002", "富国天益成长"),
        FundEntry("670005", "富国天利增长"),
        FundEntry("163402", "兴全趋势投资"),
        FundEntry("163404", "兴全动态平衡"),
        FundEntry("163405", "兴全行业轮动"),
        FundEntry("519690", "交银施罗德精选混合"),
        FundEntry("519697", "交银国企改革混合")
    )

    /**
     * Canonical default set and order: applyDefaultIndexOrder lays defaults out in this sequence,
     * and normalizeIndexConfigs uses these names for built-in IDs.
     */
    val defaultIndexConfigs = listOf(
        IndexConfig("1.000001", "上证指数"),
        IndexConfig("0.399001", "深证成指"),
        IndexConfig("0.399006", "创业板指"),
        IndexConfig("1.000300", "沪深300"),
        IndexConfig("1.000688", "科创50"),
        IndexConfig("1.000680", "科创综指"),
        IndexConfig("1.000016", "上证50"),
        IndexConfig("1.000905", "中证500"),
        IndexConfig("0.399673", "创业板50"),
        IndexConfig("100.HSI", "恒生指数"),
        IndexConfig("100.HSCEI", "国企指数"),
        IndexConfig("124.HSTECH", "恒生科技"),
        IndexConfig("100.NDX", "纳斯达克"),
        IndexConfig("100.DJIA", "道琼斯"),
        IndexConfig("100.SPX", "标普500")
    )

    /**
     * A saved config whose enabled defaults form a subsequence of this list, optionally followed
     * by "1.000680", is treated as the old default layout.
     */
    private val legacyDefaultIndexOrder = listOf(
        "1.000001", "0.399001", "0.399006",
        "1.000300", "1.000905", "1.000016",
        "0.399673", "1.000688", "100.HSI", "100.HSCEI", "124.HSTECH",
        "100.NDX", "100.DJIA", "100.SPX"
    )

    /**
     * Target core order: shouldMigrateLegacyDefaultIndexOrder returns false once the enabled core
     * IDs already follow it.
     */
    private val requestedDefaultCoreIndexOrder = listOf(
        "1.000001", "0.399001", "0.399006",
        "1.000300", "1.000688", "1.000680", "1.000016"
    )

    // 旧版指数 ID 到当前 ID 的映射
    private val legacyIndexSecids = mapOf(
        "100.HSTECH" to "124.HSTECH",
        "100.IXIC" to "100.NDX",
        "100.DJI" to "100.DJIA",
        "0.399005" to "1.000905"
    )

    /**
     * Explicit membership is checked before the prefix and keyword fallbacks in
     * classifyIndexMarket.
     */
    val marketIndices = mapOf(
        MARKET_CN to listOf("1.000001", "0.399001", "0.399006", "1.000300", "1.000688", "1.000680", "1.000016"),
        MARKET_HK to listOf("100.HSI", "100.HSCEI", "124.HSTECH"),
        MARKET_US to listOf("100.NDX", "100.DJIA", "100.SPX")
    )

    /**
     * An empty keyword gives no results. Otherwise funds matching code or name are ranked 0 for a
     * code prefix, 1 for a name hit and 2 for a code hit elsewhere. The sort is stable, so list
     * order is kept within a rank, and at most 10 results are returned. For example, "11002" ranks
     * 110022 through 110027 at 0.
     */
    fun search(keyword: String): List<FundEntry> {
        if (keyword.isEmpty()) return emptyList()
        return funds.filter {
            it.code.contains(keyword, ignoreCase = true) || it.name.contains(keyword, ignoreCase = true)
        }.sortedWith(compareBy(
            {
                if (it.code.startsWith(keyword, ignoreCase = true)) 0
                else if (it.name.contains(keyword, ignoreCase = true)) 1
                else 2
            }
        )).take(10)
    }

    /**
     * Wraps local hits with the name repeated and fixed literal values for the remaining fields,
     * whatever the fund actually is.
     */
    fun searchAsResult(keyword: String): List<FundSearchResult> {
        return search(keyword).map {
            FundSearchResult(it.code, it.name, it.name, "混合型", "", "local")
        }
    }

    /**
     * A stored fundTypeFilter wins outright; only without one is the type derived from text.
     */
    fun classifyFund(entry: FundEntry): FundTypeFilter {
        return entry.fundTypeFilter ?: classifyFundProfile(entry.name, entry.fundType).type
    }

    /**
     * Keeps the text-derived tags but swaps in the stored type when the entry has one.
     */
    fun classifyFundProfile(entry: FundEntry): FundClassification {
        val classification = classifyFundProfile(entry.name, entry.fundType)
        return entry.fundTypeFilter?.let { classification.copy(type = it) } ?: classification
    }

    fun classifyFundTags(entry: FundEntry): Set<FundSpecialTag> {
        return classifyFundProfile(entry.name, entry.fundType).tags
    }

    fun classifyFundDisplayTags(name: String, fundType: String = ""): List<String> {
        return classifyFundProfile(name, fundType).tags.map { it.label }
    }

    /**
     * Lowercasing lets "QDII", "LOF" and "ETF" in names hit the lowercase keys. Tags are not
     * exclusive, so an "ETF联接" fund gets both ETF and LINKED.
     */
    fun classifyFundProfile(name: String, fundType: String = ""): FundClassification {
        val text = "$name $fundType".lowercase(Locale.CHINA)
        val tags = mutableSetOf<FundSpecialTag>()
        if (text.contains("qdii")) tags += FundSpecialTag.QDII
        if (GLOBAL_KEYWORDS.any { text.contains(it) }) tags += FundSpecialTag.OVERSEAS
        if (text.contains("lof")) tags += FundSpecialTag.LOF
        // "etf" counts only when not flanked by ASCII letters. For example, "华夏沪深300etf " matches
        // because '0' and a space surround it.
        if (Regex("(?i)(^|[^a-z])etf([^a-z]|$)").containsMatchIn(text) || text.contains("etf联接")) {
            tags += FundSpecialTag.ETF
        }
        if (text.contains("联接")) tags += FundSpecialTag.LINKED
        if (text.contains("fof")) tags += FundSpecialTag.FOF
        if (text.contains("货币")) tags += FundSpecialTag.MONEY

        // The type is computed separately from the tags, so a fund tagged OVERSEAS could still be
        // typed GOLD.
        return FundClassification(
            type = classifyFundType(name, fundType),
            tags = tags.toSet(),
        )
    }

    /**
     * The first matching category wins, so order matters. "易方达医疗健康" gives "医药". "华夏能源革新混合" lacks
     * the exact substring "新能源", so it falls to "资源周期". "华夏全球股票" matches nothing until the global
     * list and gives "海外". No match gives "其他".
     */
    fun classifyFundSector(entry: FundEntry): String {
        val text = "${entry.name} ${entry.fundType}".lowercase(Locale.CHINA)
        return when {
            listOf("消费", "食品", "饮料", "白酒", "酒", "家电", "农业", "畜牧").any { text.contains(it) } -> "消费"
            listOf("医药", "医疗", "健康", "生物", "创新药", "中药", "疫苗").any { text.contains(it) } -> "医药"
            listOf("科技", "半导体", "芯片", "电子", "计算机", "软件", "互联网", "人工智能", "传媒", "通信", "数字").any { text.contains(it) } -> "科技"
            listOf("新能源", "光伏", "锂", "电池", "汽车", "智能车", "环保", "碳中和").any { text.contains(it) } -> "新能源"
            listOf("金融", "银行", "证券", "保险", "地产", "房地产").any { text.contains(it) } -> "金融地产"
            listOf("军工", "国防", "航天", "航空").any { text.contains(it) } -> "军工"
            listOf("资源", "能源", "煤炭", "石油", "有色", "钢铁", "化工", "周期").any { text.contains(it) } -> "资源周期"
            listOf("沪深300", "中证", "上证", "创业板", "科创", "指数", "etf", "联接").any { text.contains(it) } -> "宽基/指数"
            listOf("债", "固收", "货币", "短融", "纯债", "转债", "bond").any { text.contains(it) } -> "债券/货币"
            listOf("黄金", "贵金属", "gold").any { text.contains(it) } -> "黄金"
            GLOBAL_KEYWORDS.any { text.contains(it) } -> "海外"
            else -> "其他"
        }
    }

    /**
     * Precedence is gold, then global, then index, then bond, with equity as the fallback. A QDII
     * index fund is GLOBAL because the global check runs first, and "华夏沪深300ETF" is INDEX.
     */
    fun classifyFundType(name: String, fundType: String): FundTypeFilter {
        val text = "$name $fundType".lowercase(Locale.CHINA)
        return when {
            listOf("黄金", "贵金属", "gold").any { text.contains(it) } -> FundTypeFilter.GOLD
            GLOBAL_KEYWORDS.any { text.contains(it) } -> FundTypeFilter.GLOBAL
            listOf("指数", "etf", "联接", "沪深300", "中证", "上证", "创业板", "科创", "index").any { text.contains(it) } -> FundTypeFilter.INDEX
            listOf("债", "固收", "货币", "短融", "纯债", "转债", "bond").any { text.contains(it) } -> FundTypeFilter.BOND
            else -> FundTypeFilter.EQUITY
        }
    }

    fun getFunds() = funds

    /**
     * A single lookup step; unknown IDs come back unchanged.
     */
    fun migrateIndexSecid(secid: String): String = legacyIndexSecids[secid] ?: secid

    /**
     * Lists only the markets open now, in the fixed priority US, CN, HK, read from the device's
     * default time zone.
     */
    private fun activeIndexMarketOrder(calendar: Calendar = Calendar.getInstance()): List<String> {
        return buildList {
            if (isUsMarketOpen(calendar)) add(MARKET_US)
            if (isCnMarketOpen(calendar)) add(MARKET_CN)
            if (isHkMarketOpen(calendar)) add(MARKET_HK)
        }
    }

    /**
     * Weekdays only, minutes 570 through 899, with no midday break.
     */
    private fun isCnMarketOpen(calendar: Calendar): Boolean {
        if (!isWeekday(calendar)) return false
        val minute = minutesOfDay(calendar)
        return minute in 9 * 60 + 30 until 15 * 60
    }

    /**
     * Weekdays only: minutes 570 to 719 and 780 to 959, skipping 12:00 to 13:00.
     */
    private fun isHkMarketOpen(calendar: Calendar): Boolean {
        if (!isWeekday(calendar)) return false
        val minute = minutesOfDay(calendar)
        return minute in 9 * 60 + 30 until 12 * 60 ||
            minute in 13 * 60 until 16 * 60
    }

    /**
     * Greedy scan: each value must appear after the previous match in order. Empty values give
     * true. [A,C] in [A,B,C] is true, while [C,A] is false.
     */
    private fun isSubsequenceOf(values: List<String>, order: List<String>): Boolean {
        var cursor = 0
        values.forEach { value ->
            while (cursor < order.size && order[cursor] != value) cursor++
            if (cursor >= order.size) return false
            cursor++
        }
        return true
    }

    /**
     * The session crosses midnight: Monday through Friday evenings from the open, and Tuesday
     * through Saturday mornings before the close. March through November always use the earlier
     * hours. A June Tuesday at 03:59 (239 < 240) is open; Monday at 00:30 is closed.
     */
    private fun isUsMarketOpen(calendar: Calendar): Boolean {
        val minute = minutesOfDay(calendar)
        val month = calendar.get(Calendar.MONTH) + 1
        val weekday = calendar.get(Calendar.DAY_OF_WEEK)
        val dst = month in 3..11
        val regularOpen = if (dst) 21 * 60 + 30 else 22 * 60 + 30
        val regularClose = if (dst) 4 * 60 else 5 * 60
        return (weekday in Calendar.MONDAY..Calendar.FRIDAY && minute >= regularOpen) ||
            (weekday in Calendar.TUESDAY..Calendar.SATURDAY && minute < regularClose)
    }

    private fun isWeekday(calendar: Calendar): Boolean {
        val weekday = calendar.get(Calendar.DAY_OF_WEEK)
        return weekday !in listOf(Calendar.SATURDAY, Calendar.SUNDAY)
    }

    /**
     * For example, 21:30 gives 21*60+30 = 1290.
     */
    private fun minutesOfDay(calendar: Calendar): Int {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    /**
     * Defaults come first in catalogue order, using the saved config for that migrated ID (keeping
     * its enabled flag) or a fresh copy of the default. Non-default configs follow in their
     * original order. If two saved configs migrate to the same ID, associateBy keeps the later
     * one.
     */
    fun applyDefaultIndexOrder(configs: List<IndexConfig>): List<IndexConfig> {
        val byId = configs.associateBy { migrateIndexSecid(it.secid) }
        val ordered = defaultIndexConfigs.map { byId[it.secid] ?: it.copy() }
        val custom = configs.filter { config -> defaultIndexConfigs.none { it.secid == migrateIndexSecid(config.secid) } }
        return ordered + custom
    }

    /**
     * Duplicates after migration keep the first occurrence and its enabled flag, and built-in IDs
     * take the catalogue name. Defaults absent from the input are appended at the end with their
     * default settings.
     */
    fun normalizeIndexConfigs(configs: List<IndexConfig>): List<IndexConfig> {
        val byId = linkedMapOf<String, IndexConfig>()
        configs.forEach { config ->
            val secid = migrateIndexSecid(config.secid)
            val name = defaultIndexConfigs.find { it.secid == secid }?.name ?: config.name
            byId.getOrPut(secid) { IndexConfig(secid, name, config.enabled) }
        }
        defaultIndexConfigs.forEach { byId.getOrPut(it.secid) { it.copy() } }
        return byId.values.toList()
    }

    /**
     * Indices from open markets come first in market priority; closed or unknown markets all tie
     * at size+1. Ties break by position among enabled configs (otherwise Int.MAX_VALUE), then by
     * name. For example, at 22:00 on a June Monday only US is open, so NDX sorts before HSI and
     * the A-share indices.
     */
    fun sortHomeIndices(indices: List<IndexData>, configs: List<IndexConfig>): List<IndexData> {
        val configOrder = configs.filter { it.enabled }
            .mapIndexed { index, config -> migrateIndexSecid(config.secid) to index }
            .toMap()
        val marketOrder = activeIndexMarketOrder()
        return indices.sortedWith(
            compareBy<IndexData> {
                marketOrder.indexOf(classifyIndexMarket(it.secid, it.name)).let { index ->
                    if (index >= 0) index else marketOrder.size + 1
                }
            }.thenBy { configOrder[it.secid] ?: Int.MAX_VALUE }
                .thenBy { it.name }
        )
    }

    /**
     * False when no default index is enabled, or when the enabled core IDs already follow the
     * requested relative order. Otherwise the result is true for a legacy subsequence or when
     * every enabled ID is a default. For example, enabled [1.000001, 1.000016, 1.000688] breaks
     * the core order but fits the legacy one, so the result is true.
     */
    fun shouldMigrateLegacyDefaultIndexOrder(configs: List<IndexConfig>): Boolean {
        // 判断已启用的内置指数是否需要迁移到新的默认核心顺序
        val defaultIds = defaultIndexConfigs.map { it.secid }.toSet()
        val enabledIds = configs
            .filter { it.enabled }
            .map { migrateIndexSecid(it.secid) }
        val enabledDefaultOrder = enabledIds.filter { it in defaultIds }

        if (enabledDefaultOrder.isEmpty()) return false
        val enabledCoreOrder = enabledDefaultOrder.filter { it in requestedDefaultCoreIndexOrder }
        if (enabledCoreOrder == requestedDefaultCoreIndexOrder.filter { it in enabledCoreOrder.toSet() }) return false
        return listOf(
            legacyDefaultIndexOrder,
            legacyDefaultIndexOrder + "1.000680"
        ).any { legacyOrder -> isSubsequenceOf(enabledDefaultOrder, legacyOrder) } ||
            enabledIds.all { it in defaultIds }
    }

    /**
     * Any migrated ID starting "0." or "1." is CN regardless of name. HK keywords are tested
     * before US ones against the uppercased ID plus name. "100.IXIC" migrates to 100.NDX and
     * becomes US.
     */
    fun classifyIndexMarket(secid: String, name: String = ""): String {
        val id = migrateIndexSecid(secid)
        val text = "$id $name".uppercase(Locale.US)
        return when {
            id in marketIndices[MARKET_CN].orEmpty() || id.startsWith("0.") || id.startsWith("1.") -> MARKET_CN
            id in marketIndices[MARKET_HK].orEmpty() || id.startsWith("124.") ||
                listOf("HSI", "HSCEI", "HSTECH", "恒生", "国企", "港股").any { text.contains(it.uppercase(Locale.US)) } -> MARKET_HK
            id in marketIndices[MARKET_US].orEmpty() ||
                listOf("NDX", "DJIA", "SPX", "IXIC", "DJI", "NASDAQ", "纳斯达克", "道琼斯", "标普", "美股").any { text.contains(it.uppercase(Locale.US)) } -> MARKET_US
            else -> MARKET_OTHER
        }
    }

    /**
     * A bare six-digit code gets "0." if it starts with 399 and "1." otherwise, then is migrated.
     * For example, "399005" becomes "0.399005" and then "1.000905". Blank input returns empty.
     */
    fun normalizeIndexSecidInput(input: String): String {
        val value = input.trim().uppercase(Locale.US)
        if (value.isEmpty()) return value
        val normalized = if (!value.contains(".") && value.matches(Regex("\\d{6}"))) {
            "${if (value.startsWith("399")) "0" else "1"}.$value"
        } else {
            value
        }
        return migrateIndexSecid(normalized)
    }
}
