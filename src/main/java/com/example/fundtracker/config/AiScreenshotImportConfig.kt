/*
 * Holds the AI screenshot-import settings; the defaults keep the feature disabled with an empty
 * endpoint.
 */
package com.example.fundtracker.config

data class AiScreenshotImportConfig(
    val enabled: Boolean = false,
    val endpoint: String = "",
    val dailyLimit: Int = 3,
    val description: String = "AI 识别基金持仓"
) {
    companion object {
        fun default() = AiScreenshotImportConfig()
    }
}
