/*
 * Theme modes, each with a stored key and a display label and description; fromKey turns a stored
 * key back into a mode.
 */
package com.example.fundtracker.model

enum class AppThemeMode(
    val key: String,
    val label: String,
    val description: String
) {
    DAY(
        key = "day",
        label = "日间模式",
        description = "浅色界面，适合日常使用"
    ),
    NIGHT(
        key = "night",
        label = "夜间模式",
        description = "深色界面，弱光环境更舒适"
    ),
    STEALTH(
        key = "stealth",
        label = "摸鱼模式",
        description = "低调配色，弱化涨跌和基金特征"
    );

    companion object {
        /**
         * An unknown or null key, such as "dark", falls back to DAY instead of failing.
         */
        fun fromKey(key: String?): AppThemeMode =
            values().firstOrNull { it.key == key } ?: DAY
    }
}
