// Stand-in (test scope) for the fund and market data hosts that data/api/ApiCatalog.kt names: fund search, realtime
// estimate, NAV pages, the mobile fund API, F10 holdings and asset allocation, batch quotes, rankings, intraday trends,
// daily K-lines, stock search and the news columns. Every answer is computed from the request and StandInData, in the
// shapes the app's parsers read.
package com.example.fundtracker.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.sin

internal class MarketHosts(private val data: StandInData) {

    /** The body for [call], or null when the host or path is not one the app calls. */
    fun answer(call: StandInCall): String? = when (call.host) {
        "fundsuggest.eastmoney.com" -> fundSearch(call)
        "fundgz.1234567.com.cn" -> estimateScript(call.path.removePrefix("/js/").removeSuffix(".js"))
        "api.fund.eastmoney.com" -> if (call.path == "/f10/lsjz") navPage(call) else null
        "fundmobapi.eastmoney.com" -> when (call.path.substringAfterLast('/')) {
            "FundMNFInfo" -> mobileFundInfo(call.param("Fcodes").ifBlank { call.param("FCODE") })
            "FundMNHisNetList" -> mobileNavList(call)
            "FundMNInverstPosition" -> mobilePositions(call.param("FCODE"))
            else -> null
        }
        "fundf10.eastmoney.com" -> when (call.param("type")) {
            "jjcc" -> holdingsScript(call.param("code"))
            "zcpz" -> assetsScript(call.param("code"))
            else -> null
        }
        "push2.eastmoney.com", "push2his.eastmoney.com" -> when (call.path) {
            "/api/qt/ulist.np/get", "/api/qt/ulist/get" -> quoteList(call)
            "/api/qt/clist/get" -> ranking(call)
            "/api/qt/stock/trends2/get" -> trends(call.param("secid"))
            "/api/qt/stock/kline/get" -> kline(call)
            else -> null
        }
        "searchapi.eastmoney.com" -> stockSearch(call)
        "np-listapi.eastmoney.com" -> news(call)
        else -> null
    }

    // fundsuggest: matches the code prefix, the names or the pinyin initials.
    private fun fundSearch(call: StandInCall): String {
        val key = call.param("key").trim()
        val hits = data.funds.filter { f ->
            key.isNotEmpty() && (f.code.startsWith(key) || f.name.contains(key, true) || f.fullName.contains(key, true) ||
                f.jp.startsWith(key, true))
        }
        return json("ErrCode" to 0, "Datas" to hits.map { f ->
            json("CODE" to f.code, "NAME" to f.name, "FULLNAME" to f.fullName, "TYPE" to f.type, "JP" to f.jp, "SYL_1N" to yearReturn(f))
        }).toString()
    }

    private fun yearReturn(f: StandInFund): String {
        val history = f.navHistory()
        val latest = history.last()
        val base = history.lastOrNull { !it.date.isAfter(latest.date.minusYears(1)) } ?: return "--"
        return fmt2(((latest.value + f.cumOffset) / (base.value + f.cumOffset) - 1) * 100)
    }

    // fundgz: "jsonpgz({...});", or "jsonpgz();" for a fund with no estimate.
    private fun estimateScript(code: String): String {
        val f = data.fund(code)?.takeIf { it.estimates } ?: return "jsonpgz();"
        val nav = f.navHistory().last()
        val pct = f.estimatePct()
        return "jsonpgz(" + json(
            "fundcode" to f.code, "name" to f.name, "jzrq" to nav.date.toString(), "dwjz" to fmt4(nav.value),
            "gsz" to fmt4(nav.value * (1 + pct / 100)), "gszzl" to fmt2(pct), "gztime" to estimateTime(),
        ) + ");"
    }

    private fun estimateTime() = "${lastWeekday(today())} ${lastTickTime()}"

    /** NAV rows newest first, with the web keys and the mobile keys. */
    private fun navRows(code: String): List<JsonObject> {
        val f = data.fund(code) ?: return emptyList()
        return f.navHistory().reversed().map { d ->
            val date = d.date.toString()
            val nav = fmt4(d.value)
            val cumulative = fmt4(d.value + f.cumOffset)
            val change = fmt2((d.value / d.previous - 1) * 100)
            json(
                "FSRQ" to date, "DWJZ" to nav, "LJJZ" to cumulative, "JZZZL" to change,
                "PDATE" to date, "NAV" to nav, "ACCUMULATENAV" to cumulative, "NAVCHGRT" to change,
            )
        }
    }

    private fun <T> List<T>.page(call: StandInCall): List<T> {
        val index = call.param("pageIndex").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = call.param("pageSize").toIntOrNull()?.coerceAtLeast(1) ?: 20
        return drop((index - 1) * size).take(size)
    }

    // api.fund.eastmoney.com/f10/lsjz
    private fun navPage(call: StandInCall): String {
        val rows = navRows(call.param("fundCode"))
        return json(
            "Data" to json("LSJZList" to rows.page(call)), "ErrCode" to 0, "TotalCount" to rows.size,
            "PageSize" to call.param("pageSize").toIntOrNull(), "PageIndex" to call.param("pageIndex").toIntOrNull(),
        ).toString()
    }

    private fun mobileNavList(call: StandInCall): String {
        val rows = navRows(call.param("FCODE"))
        return json("Datas" to rows.page(call), "ErrCode" to 0, "TotalCount" to rows.size).toString()
    }

    private fun mobileFundInfo(codes: String): String {
        val rows = codes.split(',').mapNotNull { data.fund(it.trim()) }.map { f ->
            val nav = f.navHistory().last()
            val pct = f.estimatePct()
            json(
                "FCODE" to f.code, "SHORTNAME" to f.name, "PDATE" to nav.date.toString(), "NAV" to fmt4(nav.value),
                "ACCNAV" to fmt4(nav.value + f.cumOffset), "NAVCHGRT" to fmt2((nav.value / nav.previous - 1) * 100),
                "GSZ" to if (f.estimates) fmt4(nav.value * (1 + pct / 100)) else "--",
                "GSZZL" to if (f.estimates) fmt2(pct) else "--",
                "GZTIME" to if (f.estimates) estimateTime() else "--",
            )
        }
        return json("Datas" to rows, "ErrCode" to 0, "TotalCount" to rows.size).toString()
    }

    /** The last quarter end before today: the date of the latest portfolio report. */
    private fun reportDate() = today().withDayOfMonth(1).withMonth((today().monthValue - 1) / 3 * 3 + 1).minusDays(1)

    private fun holdingsOf(code: String) = data.fund(code)?.holdings.orEmpty().mapNotNull { (secid, ratio, change) ->
        data.quote(secid)?.let { Triple(it, ratio, change) }
    }

    private fun mobilePositions(code: String): String = json(
        "Datas" to json("fundStocks" to holdingsOf(code).map { (q, ratio, change) ->
            json("GPDM" to q.code, "GPJC" to q.name, "JZBL" to fmt2(ratio), "PCTNVCHG" to fmt2(change), "NEWTEXCH" to q.market.toString())
        }),
        "ErrCode" to 0, "Expansion" to reportDate().toString(),
    ).toString()

    // fundf10: an HTML table inside `var apidata={ content:"…" };`
    private fun holdingsScript(code: String): String {
        val rows = holdingsOf(code).mapIndexed { i, (q, ratio, change) ->
            "<tr><td>${i + 1}</td><td>${q.code}</td><td>${q.name}</td><td>${fmt2(ratio)}%</td><td>${fmt2(change)}%</td></tr>"
        }.joinToString("")
        return "var apidata={ content:\"<h4>股票投资明细 截止至：${reportDate()}</h4><table><tr><th>序号</th><th>股票代码</th>" +
            "<th>股票名称</th><th>占净值比例</th><th>较上期</th></tr>$rows</table>\",arryear:[${reportDate().year}],curyear:${reportDate().year}};"
    }

    private fun assetsScript(code: String): String {
        val assets = data.fund(code)?.assets.orEmpty()
        return "var apidata={ content:\"<table><tr><th>报告期</th>" + assets.keys.joinToString("") { "<th>${it}占净比</th>" } +
            "</tr><tr><td>${reportDate()}</td>" + assets.values.joinToString("") { "<td>${fmt2(it)}%</td>" } + "</tr></table>\"};"
    }

    // push2 ulist: one row per known secid, with the fields asked for.
    private fun quoteList(call: StandInCall): String {
        val fields = call.param("fields").split(',')
        val rows = call.param("secids").split(',').mapNotNull { data.quote(it.trim()) }.map { it.row(fields) }
        return json("rc" to 0, "data" to json("total" to rows.size, "diff" to rows)).toString()
    }

    private fun StandInQuote.row(fields: List<String>): JsonObject {
        val tick = today().atTime(lastTickTime()).atZone(ZoneId.systemDefault()).toEpochSecond()
        val all = mapOf(
            "f2" to round(price, 3), "f3" to pct, "f4" to round(price - preClose, 3), "f12" to code, "f13" to market,
            "f14" to name, "f124" to tick,
        )
        return json(*all.filterKeys { it in fields }.toList().toTypedArray())
    }

    // push2 clist: the quotes of the fs filters asked for, sorted by change (po=1 descending), paged by pn/pz.
    private fun ranking(call: StandInCall): String {
        val filters = call.raw("fs").split(',')
        val sorted = data.quotes.filter { it.fs.isNotEmpty() && it.fs in filters }.sortedBy { it.pct }
        val hits = if (call.param("po") == "1") sorted.reversed() else sorted
        val size = call.param("pz").toIntOrNull() ?: 20
        val page = hits.drop(((call.param("pn").toIntOrNull() ?: 1) - 1) * size).take(size)
        return json("rc" to 0, "data" to json("total" to hits.size, "diff" to page.map { it.row(call.param("fields").split(',')) })).toString()
    }

    // push2 trends2: today's session in 5-minute steps, from the previous close to the current price.
    private fun trends(secid: String): String {
        val q = data.quote(secid) ?: return json("rc" to 0, "data" to null).toString()
        // The session is 49 points five minutes apart: 570 = 9 × 60 + 30 gives 09:30 to 11:30, and
        // 780 + 5 gives 13:05 to 15:00. The live feed gives a point every minute. The volume here
        // simply grows by 10 per step.
        val minutes = (0..24).map { 570 + 5 * it } + (1..24).map { 780 + 5 * it }
        val rows = minutes.mapIndexed { i, minute ->
            val t = i.toDouble() / minutes.lastIndex
            val p = q.preClose + (q.price - q.preClose) * t + q.preClose * 0.003 * sin(i * 0.7 + q.seed) * (1 - t)
            val time = "${today()} ${LocalTime.of(minute / 60, minute % 60)}"
            "$time,${px(p)},${px(p)},${px(p)},${px(p)},${1000 + i * 10},${px(p * (1000 + i * 10))},${px(p)}"
        }
        return json("rc" to 0, "data" to json(
            "code" to q.code, "market" to q.market, "name" to q.name, "preClose" to round(q.preClose, 3), "trends" to rows,
        )).toString()
    }

    // push2his kline: daily bars from beg (yyyyMMdd), oldest first, at most lmt.
    private fun kline(call: StandInCall): String {
        val q = data.quote(call.param("secid")) ?: return json("rc" to 0, "data" to null).toString()
        val begin = call.param("beg").let { if (it.length == 8) "${it.take(4)}-${it.substring(4, 6)}-${it.takeLast(2)}" else "" }
        val bars = q.daily().filter { it.date.toString() >= begin }.takeLast(call.param("lmt").toIntOrNull() ?: 1200)
        val rows = bars.map { d ->
            val high = maxOf(d.previous, d.value) * 1.004
            val low = minOf(d.previous, d.value) * 0.996
            // Volume is the same on every bar of a quote, and the last field is always 0.50, where
            // live bars carry each day's own figures.
            val volume = 100_000 + q.seed % 1000 * 100
            listOf(
                d.date.toString(), px(d.previous), px(d.value), px(high), px(low), volume.toString(), px(volume * d.value),
                fmt2((high - low) / d.previous * 100), fmt2((d.value / d.previous - 1) * 100), px(d.value - d.previous), "0.50",
            ).joinToString(",")
        }
        return json("rc" to 0, "data" to json("code" to q.code, "market" to q.market, "name" to q.name, "klines" to rows)).toString()
    }

    // searchapi suggest: quotes whose code, name or pinyin initials match the input; JSONP when cb is given.
    private fun stockSearch(call: StandInCall): String {
        val input = call.param("input").trim()
        val hits = data.quotes.filter { q ->
            input.isNotEmpty() && (q.code.startsWith(input, true) || q.name.contains(input, true) || q.jp.startsWith(input, true))
        }.take(call.param("count").toIntOrNull() ?: 10)
        val body = json("QuotationCodeTable" to json(
            "Data" to hits.map { q ->
                json("Code" to q.code, "Name" to q.name, "PinYin" to q.jp, "MktNum" to q.market.toString(),
                    "SecurityTypeName" to q.type, "QuoteID" to q.secid)
            },
            "Status" to 0, "TotalCount" to hits.size,
        )).toString()
        return call.param("cb").let { if (it.isBlank()) body else "$it($body)" }
    }

    // np-listapi: the column's items, newest first, paged; times as epoch milliseconds.
    private fun news(call: StandInCall): String {
        val column = call.param("column").toIntOrNull()
        val items = data.news.withIndex().filter { it.value["column"].asInt == column }.sortedBy { it.value["minutesAgo"].asInt }
        val size = call.param("page_size").toIntOrNull() ?: 20
        val index = call.param("page_index").toIntOrNull() ?: 1
        // Publish times are counted back from the current clock, so an item with minutesAgo 30
        // shows now − 1,800,000 ms and moves with each run.
        val now = System.currentTimeMillis()
        val list = items.drop((index - 1) * size).take(size).map { (i, item) ->
            val code = "%04d%06d".format(column, i)
            val url = "https://finance.eastmoney.com/a/$code.html"
            json(
                "code" to code, "showTime" to (now - item["minutesAgo"].asLong * 60_000).toString(), "title" to item["title"],
                "mediaName" to item["media"], "summary" to item["summary"], "url" to url, "uniqueUrl" to url,
            )
        }
        return json("code" to "1", "message" to "success",
            "data" to json("list" to list, "page_index" to index, "page_size" to size, "total_hits" to items.size)).toString()
    }
}

fun fmt2(value: Double) = String.format(Locale.US, "%.2f", value)
fun fmt4(value: Double) = String.format(Locale.US, "%.4f", value)
private fun px(value: Double) = String.format(Locale.US, if (value < 50) "%.3f" else "%.2f", value)

/** A JSON object from key/value pairs (strings, numbers, booleans, lists, JSON elements, null). */
fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, v.toJson()) } }

private fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull.INSTANCE
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Iterable<*> -> JsonArray().also { array -> forEach { array.add(it.toJson()) } }
    else -> JsonPrimitive(toString())
}
