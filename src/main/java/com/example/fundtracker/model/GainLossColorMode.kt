/*
 * Colour conventions for gains and losses, each with a stored key and a display label.
 */
package com.example.fundtracker.model

enum class GainLossColorMode(val key: String, val label: String) {
    RED_UP_GREEN_DOWN("red_up_green_down", "红涨绿跌"),
    GREEN_UP_RED_DOWN("green_up_red_down", "绿涨红跌");

    companion object {
        /**
         * A null or unrecognised key falls back to RED_UP_GREEN_DOWN.
         */
        fun fromKey(key: String?): GainLossColorMode = entries.firstOrNull { it.key == key } ?: RED_UP_GREEN_DOWN
    }
}
