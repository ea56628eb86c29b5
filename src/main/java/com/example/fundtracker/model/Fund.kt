/*
 * Date and text helpers: same-day checks by comparing formatted calendar days, rejecting blank or
 * dash placeholder change text, parsing dates in three layouts, and stepping back to the previous
 * weekday. Each call builds its own formatter or Calendar, so no state is shared between calls.
 */
package com.example.fundtracker.model

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.isSameDay(other: Date): Boolean {
    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    return format.format(this) == format.format(other)
}

fun String.isUsableChangeText(): Boolean {
    val value = trim()
    return value.isNotBlank() && value != "--" && value != "-"
}

fun String.parseKnownDate(): Date? {
    if (isBlank()) return null
    // Only the first ten characters are parsed, so any trailing time part is dropped.
    val dateText = trim().take(10)
    val patterns = listOf("yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd")
    for (pattern in patterns) {
        try {
            val date = SimpleDateFormat(pattern, Locale.CHINA).parse(dateText)
            if (date != null) return date
        } catch (e: Exception) {
            // Try the next pattern
        }
    }
    return null
}

fun Date.previousWeekday(): Date {
    val calendar = Calendar.getInstance(Locale.CHINA)
    calendar.time = this
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    // A Monday steps back to Friday; only Saturday and Sunday are skipped.
    while (calendar.get(Calendar.DAY_OF_WEEK) in listOf(Calendar.SATURDAY, Calendar.SUNDAY)) {
        calendar.add(Calendar.DAY_OF_YEAR, -1)
    }
    return calendar.time
}
