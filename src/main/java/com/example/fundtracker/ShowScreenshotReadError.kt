/*
 * Clears the import progress, then shows the error message to the user.
 */
package com.example.fundtracker

fun FundViewModel.showScreenshotReadError(errMsg: String) {
    aiImportProgress.value = null
    showMessage(errMsg)
}
