package com.example.fundtracker

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.AiImportException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FundViewModel : ViewModel() {
    private val repository = FundRepository()
    var aiServiceEndpointStr = mutableStateOf("https://ai-service.example/scene-import")
        private set
    private val screenshotImportEnabled = mutableStateOf(false)

    fun importHoldingScreenshot(uri: Uri) {
        // Screenshot OCR import is an opt-in feature and does nothing until it is enabled.
        if (!screenshotImportEnabled.value) {
            showMessage("请先在设置的实验功能中开启 OCR 截图导入")
            return
        }
        viewModelScope.launch {
            try {
                screenshotImportLoading.value = true
                showMessage("识别中，请稍候...")
                val recognizedText = recognizeScreenshotText(uri)
                val candidates = parseScreenshotImportCandidates(recognizedText)
                // Clear first so candidates from an earlier import never mix with this result.
                screenshotImportCandidates.clear()
                screenshotImportCandidates.addAll(candidates)
                if (candidates.isEmpty()) {
                    showMessage("未识别到持仓，请换一张更清晰的截图")
                } else {
                    showScreenshotImportDialog.value = true
                }
            } catch (error: Exception) {
                error.printStackTrace()
                showMessage("截图识别失败，请换一张更清晰的截图")
            } finally {
                screenshotImportLoading.value = false
            }
        }
    }

    fun importHoldingScreenshotWithAi(uri: Uri) {
        if (!isAiScreenshotImportConfigured()) {
            showMessage("AI 截图导入服务暂不可用")
            return
        }
        // The quota is checked here but deducted only after a successful AI response.
        if (aiScreenshotImportRemaining() <= 0) {
            showMessage("今日 AI 截图导入次数已用完")
            return
        }
        viewModelScope.launch {
            var quotaConsumed = false
            try {
                screenshotImportLoading.value = true
                aiImportProgress.value = "⏳ 正在读取截图..."
                val recognizedText = recognizeScreenshotText(uri)
                val compressedBase64 = readCompressedScreenshotBase64(uri)
                val startTime = System.currentTimeMillis()
                // Shows the elapsed upload time while waiting for the AI service
                val timerJob = launch {
                    // This loop also ends on its own within a second once the finally block clears
                    // the loading flag, which covers the failure path where the cancel below is
                    // skipped.
                    while (true) {
                        delay(1000)
                        if (!screenshotImportLoading.value) break
                        // Whole seconds since the upload started. For example, 3500 ms shows "3s".
                        val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
                        aiImportProgress.value = "📡 正在上传图片到 AI 服务... ${elapsedSeconds}s"
                    }
                }
                aiImportProgress.value = "📡 正在上传图片到 AI 服务..."
                val aiItems = repository.importScreenshotWithAi(
                    endpoint = aiServiceEndpointStr.value,
                    installId = installId(),
                    compressedBase64 = compressedBase64,
                    recognizedText = recognizedText
                )
                timerJob.cancel()
                aiImportProgress.value = "🔍 正在解析识别结果..."
                // Quota is spent only once the service has answered. Failures while reading or
                // uploading leave it untouched, but a failure after this point still spends it in
                // the finally block.
                quotaConsumed = true
                val candidates = toScreenshotImportCandidates(aiItems)
                screenshotImportCandidates.clear()
                screenshotImportCandidates.addAll(candidates)
                if (candidates.isEmpty()) {
                    aiImportProgress.value = null
                    showMessage("未识别到持仓，请换一张更清晰的截图")
                } else {
                    aiImportProgress.value = null
                    showScreenshotImportDialog.value = true
                    val count = candidates.size
                    // The quota is consumed only in the finally block, so the count shown
                    // subtracts the pending use. For example, 3 remaining shows "剩余 2 次", and 0
                    // stays 0.
                    val remain = (aiScreenshotImportRemaining() - 1).coerceAtLeast(0)
                    showMessage("识别完成，$count 只基金，剩余 $remain 次")
                }
            } catch (error: AiImportException) {
                Log.e("FundViewModel", "AI import failed: ${error.errorType} - ${error.message}", error)
                aiImportProgress.value = null
                showMessage(error.message ?: "AI 识别失败")
            } catch (error: Exception) {
                Log.e("FundViewModel", "importHoldingScreenshotWithAi failed", error)
                aiImportProgress.value = null
                showMessage("AI 识别异常：${error.message ?: "未知错误"}")
            } finally {
                if (quotaConsumed) {
                    consumeAiScreenshotImportQuota()
                }
                screenshotImportLoading.value = false
            }
        }
    }

}
