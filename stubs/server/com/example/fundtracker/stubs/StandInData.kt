// Stand-in (test scope): the data behind the stand-in servers. Reads stubs/data/standin-data.json (a test resource)
// and derives from its parameters what the servers answer: NAV histories, K-lines, intraday trends and estimates,
// all dated relative to today in the device's default time zone.
package com.example.fundtracker.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.Random
import java.util.SplittableRandom
import kotlin.math.roundToLong

/** One point of a generated daily series. */
class DayValue(val date: LocalDate, val value: Double, val previous: Double)

class StandInFund(json: JsonObject) {
    val code = json.str("code")
    val name = json.str("name")
    val fullName = json.str("fullName")
    val type = json.str("type")
    val jp = json.str("jp")
    private val nav = json.num("nav")
    val cumOffset = json.num("cumOffset")
    private val drift = json.num("drift")
    val vol = json.num("vol")
    val seed = json.num("seed").toLong()
    private val years = json.num("years", 4.0)
    val estimates = json.get("estimates")?.asBoolean ?: true
    /** (secid, holding ratio %, change of the ratio against the last report %) */
    val holdings = json.getAsJsonArray("holdings").map { it.asJsonArray.let { h -> Triple(h[0].asString, h[1].asDouble, h[2].asDouble) } }
    val assets = json.getAsJsonObject("assets").entrySet().associate { it.key to it.value.asDouble }

    /** NAV history, oldest first, ending at [nav] on the last weekday before today. */
    fun navHistory(): List<DayValue> = dailySeries(lastWeekday(today().minusDays(1)), nav, years, drift, vol, seed, null)

    /** Today's estimated change in %, rounded to 2 places. */
    fun estimatePct(): Double = round(vol * 100 * noise(seed + 7, lastWeekday(today())), 2)
}

class StandInQuote(json: JsonObject) {
    val secid = json.str("secid")
    val market = secid.substringBefore('.').toInt()
    val code = secid.substringAfter('.')
    val name = json.str("name")
    val jp = json.str("jp")
    val type = json.str("type")
    val fs = json.get("fs")?.asString.orEmpty()
    val price = json.num("price")
    val pct = json.num("pct")
    private val vol = json.num("vol")
    val seed = json.num("seed").toLong()
    private val years = json.num("years", 4.0)
    val preClose get() = price / (1 + pct / 100)

    /** Daily closes, oldest first, the last one today's price on the last weekday up to today. */
    fun daily(): List<DayValue> = dailySeries(lastWeekday(today()), price, years, 0.0003, vol, seed, pct / 100)
}

class StandInData(root: JsonObject) {
    val funds = root.getAsJsonArray("funds").map { StandInFund(it.asJsonObject) }
    val quotes = root.getAsJsonArray("quotes").map { StandInQuote(it.asJsonObject) }
    val news: List<JsonObject> = root.getAsJsonArray("news").map { it.asJsonObject }
    val config: JsonObject = root.getAsJsonObject("config")
    val update: JsonObject = root.getAsJsonObject("update")

    fun fund(code: String?) = funds.firstOrNull { it.code == code }
    fun quote(secid: String?) = quotes.firstOrNull { it.secid == secid }

    companion object {
        const val RESOURCE = "standin-data.json"

        fun load(): StandInData {
            val stream = StandInData::class.java.classLoader.getResourceAsStream(RESOURCE)
                ?: error("$RESOURCE is not on the class path (stubs/data is a test resource folder)")
            return StandInData(stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject })
        }
    }
}

fun today(): LocalDate = LocalDate.now()

/** The given day, or the Friday before it when it falls on a weekend. */
fun lastWeekday(day: LocalDate): LocalDate = when (day.dayOfWeek) {
    DayOfWeek.SATURDAY -> day.minusDays(1)
    DayOfWeek.SUNDAY -> day.minusDays(2)
    else -> day
}

/** Time of the latest tick: now within the 09:30–15:00 session on a weekday, else 15:00. */
fun lastTickTime(): LocalTime =
    if (today().dayOfWeek >= DayOfWeek.SATURDAY) LocalTime.of(15, 0)
    else LocalTime.now().withSecond(0).withNano(0).coerceIn(LocalTime.of(9, 30), LocalTime.of(15, 0))

fun round(value: Double, places: Int): Double {
    val scale = Math.pow(10.0, places.toDouble())
    return (value * scale).roundToLong() / scale
}

/**
 * Weekday values from [years] before [end] to [end], oldest first, generated backwards from [last]: each day's
 * return is drift + vol × a Gaussian seeded by [seed] and the date ([lastReturn] replaces the last day's).
 */
fun dailySeries(end: LocalDate, last: Double, years: Double, drift: Double, vol: Double, seed: Long, lastReturn: Double?): List<DayValue> {
    val start = end.minusDays((years * 365.25).toLong())
    val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
        .filter { it.dayOfWeek < DayOfWeek.SATURDAY }.toList()
    val values = DoubleArray(days.size + 1)
    values[days.size] = last
    for (i in days.indices.reversed()) {
        val r = if (i == days.lastIndex && lastReturn != null) lastReturn
        else drift + vol * noise(seed, days[i])
        values[i] = values[i + 1] / (1 + r)
    }
    // values[i] is the value before day i: day i's value is values[i + 1]
    return days.mapIndexed { i, day -> DayValue(day, values[i + 1], values[i]) }
}

/** A standard Gaussian fixed by seed and day (SplittableRandom mixes the nearby seeds that java.util.Random would not). */
fun noise(seed: Long, day: LocalDate): Double = Random(SplittableRandom(seed * 1_000_003L + day.toEpochDay()).nextLong()).nextGaussian()

private fun JsonObject.str(key: String): String = get(key).asString
private fun JsonObject.num(key: String, default: Double? = null): Double =
    (get(key) as JsonElement?)?.asDouble ?: default ?: error("missing $key")
