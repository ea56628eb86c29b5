/*
 * Reports screenshot import progress by writing the text to aiImportProgress.
 */
package com.example.fundtracker

fun FundViewModel.showScreenshotProgress(progressText: String) {
    aiImportProgress.value = progressText
}
