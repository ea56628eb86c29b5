package com.example.fundtracker.model

/** 截图导入的候选项。 */
data class ScreenshotImportCandidate(
    val id: String,
    val code: String = "",
    val name: String = "",
    val amountInput: String = "",
    val profitInput: String = "",
    val costInput: String = "",
    val rateInput: String = "",
    val source: String = "通用",
    val selected: Boolean = true,
    val amountUncertain: Boolean = false,
    val codeUncertain: Boolean = false,
    val failureReason: String = ""
)
