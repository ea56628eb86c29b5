package com.example.fundtracker

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.AiErrorType
import com.example.fundtracker.model.AiImportException
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class FundViewModel(
    application: Application,
    private val funds: SnapshotStateList<FundEntry>,
    private val holdings: SnapshotStateList<FundHolding>,
    private val fundEstimationEnabled: MutableState<Boolean>
) : AndroidViewModel(application) {

    private val repository = FundRepository()

    private suspend fun readCompressedScreenshotBase64(uri: Uri): String = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>().applicationContext
        val input = ctx.contentResolver.openInputStream(uri)
            ?: error("Cannot read image")
        val original = input.use { it.readBytes() }

        val bmp = BitmapFactory.decodeByteArray(original, 0, original.size)
        // If the bytes cannot be decoded, the original bytes are encoded unchanged, with no size
        // limit and no UI update.
        val imageBytes = if (bmp != null) {
            val out = ByteArrayOutputStream()
            // 截图用 JPEG 压缩
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
            val compressed = out.toByteArray()
            // Integer division means images under 1024 bytes report 0KB.
            val origKb = original.size / 1024
            val compKb = compressed.size / 1024
            val wh = "${bmp.width}×${bmp.height}"
            // Recycle only after the width and height have been read into wh.
            bmp.recycle()
            val base64Val = Base64.encodeToString(compressed, Base64.NO_WRAP)
            val sizeDesc = "📷 图片压缩：$wh ${origKb}KB→${compKb}KB"
            val base64Kb = base64Val.length / 1024
            // Base64 is about 4/3 the size of the JPEG, so a 1.4 MB compressed image gives roughly
            // 1.87 MB of text and is rejected. The limit is checked on the encoded length.
            if (base64Kb > 1800) {
                val errMsg = "图片过大（${base64Kb}KB > 1800KB），请截取更少基金"
                withContext(Dispatchers.Main) { showCompressionError(errMsg) }
                // The error is shown on the main thread first, then thrown as CONFIG so the caller
                // stops the import.
                throw AiImportException(errMsg, AiErrorType.CONFIG)
            }
            // 更新 UI
            withContext(Dispatchers.Main) { publishCompressedImage(sizeDesc) }
            base64Val
        } else {
            // 无法解码时回退原始字节
            Base64.encodeToString(original, Base64.NO_WRAP)
        }

        imageBytes
    }

    private suspend fun recognizeScreenshotText(uri: Uri): String {
        val ctx = getApplication<Application>().applicationContext
        val inputImage = InputImage.fromFilePath(ctx, uri)

        val recognizer = TextRecognition.getClient(TextRecognizerOptions.Builder().build())
        try {
            val result = recognizer.process(inputImage).await()

            // 按 block 分组提取，block 内按行换行，去掉空行
            return result.textBlocks
                .joinToString("\n") { block ->
                    block.lines.joinToString("\n") { line -> line.text.trim() }
                }
                .lines()
                .filter { it.isNotBlank() }
                .joinToString("\n")
        } finally {
            // Closed in finally, so the recognizer is released even when process() fails.
            recognizer.close()
        }
    }

    private fun refreshFund(entry: FundEntry) {
        viewModelScope.launch {
            try {
                // Errors are only printed, and loading is always reset in finally.
                loading.value = true
                refreshFundNow(entry.code)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading.value = false
            }
        }
    }

    private suspend fun refreshFundNow(code: String) {
        // Returns silently if the code is no longer listed or no estimate comes back.
        val current = funds.firstOrNull { it.code == code } ?: return
        val estimate = repository.fetchEstimate(
            code,
            fundEstimationEnabled.value,
            true
        ) ?: return
        val updated = buildUpdatedEntry(current, estimate)
        replaceFundEntry(updated)

        val holding = holdings.firstOrNull { it.fundCode == code }
        if (holding != null) {
            updateHoldingValuation(holding, updated)
            // Passes a new copy rather than the same instance that was just updated.
            replaceHolding(holding.copy())
        }
        calculateTotalProfit()
    }
}
