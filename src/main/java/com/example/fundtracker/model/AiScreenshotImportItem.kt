/*
 * One holding row read from a screenshot; every field has a default (zero, empty, or source "AI"),
 * so a partial row still constructs.
 */
package com.example.fundtracker.model

data class AiScreenshotImportItem(
    val code: String = "",
    val name: String = "",
    val amount: Double = 0.0,
    val profit: Double = 0.0,
    val rate: Double = 0.0,
    val cost: Double = 0.0,
    val confidence: Double = 0.0,
    val warning: String = "",
    val source: String = "AI"
)
