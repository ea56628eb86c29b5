/*
 * Clamps refresh intervals to 1–1800 seconds and formats them as Chinese labels.
 */
package com.example.fundtracker.model

object RefreshIntervalRange {
    const val MIN_SECONDS = 1
    const val MAX_SECONDS = 30 * 60
    const val DEFAULT_SECONDS = 5

    fun normalize(seconds: Int): Int = seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)

    fun label(seconds: Int): String {
        val normalized = normalize(seconds)
        if (normalized < 60) return "每 $normalized 秒"
        val minutes = normalized / 60
        val remainSeconds = normalized % 60
        // For example, 90 seconds gives 1 minute with 30 left, so it uses the minute-and-second
        // form; 120 uses the whole-minute form.
        return if (remainSeconds == 0) {
            "每 $minutes 分钟"
        } else {
            "每 $minutes 分 $remainSeconds 秒"
        }
    }
}
