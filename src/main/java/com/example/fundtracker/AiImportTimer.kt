/*
 * Rewrites the AI import progress text about once a second with the whole seconds elapsed since
 * startTime, looping until its coroutine is cancelled.
 */
package com.example.fundtracker

import kotlinx.coroutines.delay

internal suspend fun FundViewModel.runAiImportTimer(startTime: Long) {
    while (true) {
        delay(1000)
        val elapsed = (System.currentTimeMillis() - startTime) / 1000
        aiImportProgress.value = "🤖 AI 正在识别中（已等待 $elapsed 秒）..."
    }
}
