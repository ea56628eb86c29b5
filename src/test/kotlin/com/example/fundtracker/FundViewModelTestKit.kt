/*
 * Shared helpers for the ViewModel and screen tests. They build FundViewModel through the factory
 * the activity uses and reach the preferences file it writes. They drive Robolectric's main looper
 * either against real time or by moving its clock. Expected values come from the served data file,
 * which is parsed once per JVM. holdFunds chains addFund and updateHoldingDetails and waits after
 * each, because both finish asynchronously.
 */
package com.example.fundtracker

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The Robolectric Application the app runs in. */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** The ViewModel as MainActivity gets it (`by viewModels()` goes through AndroidViewModelFactory). */
fun newViewModel(): FundViewModel =
    ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(FundViewModel::class.java)

/** The app's own preferences file, as FundViewModel stores it. */
fun appPrefs() = app.getSharedPreferences("fund_tracker", Context.MODE_PRIVATE)

/** Runs the main looper (where viewModelScope runs) until [condition] holds. */
fun awaitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle() runs everything already due on the main looper without moving its clock. The
        // sleep afterwards gives background threads time to post their results back to it.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // If the condition never holds, check fails with the timeout message instead of looping
        // forever; the default is 30 s.
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms] of real time, for work whose end shows nowhere. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Moves the main looper's clock on, running what falls due (debounces, delays, the auto refresh). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The stand-in servers' data file: the expectations are computed from it. */
val standInData: JsonObject by lazy { JsonParser.parseString(File("stubs/data/standin-data.json").readText()).asJsonObject }

/**
 * first has no default, so a code missing from the funds array throws NoSuchElementException.
 */
fun standInFund(code: String): JsonObject =
    standInData.getAsJsonArray("funds").map { it.asJsonObject }.first { it["code"].asString == code }

/**
 * Returns nav as a Double, so callers compare it with a parsed lastNav or format it themselves.
 */
fun standInNav(code: String): Double = standInFund(code)["nav"].asDouble

/** Adds the funds by code and name (as a picked suggestion gives them) and sets each holding by amount and cost price, as the detail page does. */
fun FundViewModel.holdFunds(vararg holdings: Triple<String, String, String>) {
    // Each Triple is code, amount and cost. The first wait needs the fund listed and loading over;
    // the second needs a positive current value. The next fund is added only after the previous
    // holding has been valued.
    holdings.forEach { (code, amount, cost) ->
        addFund(code, standInFund(code)["name"].asString)
        awaitUntil { getFund(code) != null && !loading.value }
        updateHoldingDetails(code, amount, "", cost, "amount")
        awaitUntil { (getHolding(code)?.currentValue ?: 0.0) > 0.0 && !loading.value }
    }
}
