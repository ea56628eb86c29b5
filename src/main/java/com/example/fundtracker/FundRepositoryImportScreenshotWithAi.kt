/*
 * Sends a fund-holding screenshot to an AI service and returns the parsed import items. The
 * request is a JSON POST carrying the compressed image, the OCR text and the install id, and it
 * runs on the IO dispatcher. Every failure surfaces as an AiImportException tagged with an
 * AiErrorType. Configuration errors are raised before the call, network exceptions are mapped by
 * their type, and non-2xx replies are classified from their JSON error body. Only a successful
 * response reaches parseAiScreenshotImportItems.
 */
package com.example.fundtracker

import com.example.fundtracker.model.AiErrorType
import com.example.fundtracker.model.AiImportException
import com.example.fundtracker.model.AiScreenshotImportItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal suspend fun FundRepository.importScreenshotWithAi(
    endpoint: String,
    installId: String,
    compressedBase64: String,
    recognizedText: String
): List<AiScreenshotImportItem> = withContext(Dispatchers.IO) {
    // The endpoint is trimmed first, so a whitespace-only value counts as unconfigured and stray
    // spaces cannot break URL parsing.
    val trimmedEndpoint = endpoint.trim()
    if (trimmedEndpoint.isBlank()) {
        throw AiImportException("AI 服务地址未配置", AiErrorType.CONFIG)
    }

    val payload = JSONObject()
        .put("install_id", installId)
        .put("image_base64", compressedBase64)
        .put("ocr_text", recognizedText)
        .put("task", "fund_holding_import")
        .put("schema_version", 1)

    val request = Request.Builder()
        .url(trimmedEndpoint.toHttpUrlOrNull() ?: throw AiImportException("AI 服务地址无效", AiErrorType.CONFIG))
        .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
        .header("Content-Type", "application/json")
        .build()

    android.util.Log.d("FundRepository", "importScreenshotWithAi: calling $trimmedEndpoint")

    val response = try {
        client.newCall(request).execute()
    } catch (e: SocketTimeoutException) {
        throw AiImportException("连接超时：网络不稳定或 AI 服务响应太慢", AiErrorType.NETWORK_TIMEOUT, e)
    } catch (e: UnknownHostException) {
        throw AiImportException("无法连接 AI 服务：请检查网络", AiErrorType.NETWORK_DNS, e)
    } catch (e: ConnectException) {
        throw AiImportException("无法连接 AI 服务：网络不可用", AiErrorType.NETWORK_CONNECT, e)
    } catch (e: javax.net.ssl.SSLException) {
        throw AiImportException("网络连接不安全，请检查系统时间", AiErrorType.NETWORK_SSL, e)
    } catch (e: IOException) {
        throw AiImportException("网络异常：${e.message ?: "未知网络错误"}", AiErrorType.NETWORK, e)
    }
    // A missing body becomes an empty string, which JSONObject cannot parse, so an empty error
    // reply lands in the generic SERVER branch.
    val responseBody = response.body?.string().orEmpty()
    android.util.Log.d("FundRepository", "importScreenshotWithAi: HTTP ${response.code} body=${responseBody}")

    if (!response.isSuccessful) {
        // 服务返回了错误响应，提取有用信息
        val rawError: String
        val rawGlmError: String
        try {
            val errJson = JSONObject(responseBody)
            rawError = errJson.optString("error", "")
            rawGlmError = errJson.optString("glm_raw", "")
        } catch (_: Exception) {
            throw AiImportException("AI 服务异常（HTTP ${response.code}）", AiErrorType.SERVER)
        }

        // 优先展示 GLM 真实报错
        val displayError = if (rawError.startsWith("GLM API error", ignoreCase = true)) {
            try {
                val glmJson = JSONObject(rawGlmError)
                val innerError = glmJson.optJSONObject("error")
                // optString returns an empty string for a missing key, so "?" appears only when
                // the nested error object itself is absent.
                val code = innerError?.optString("code") ?: "?"
                val message = innerError?.optString("message") ?: rawError
                "GLM($code)：$message"
            } catch (_: Exception) {
                rawError
            }
        } else if (rawError.startsWith("Empty response", ignoreCase = true)) {
            throw AiImportException("AI 模型未返回结果，请重试", AiErrorType.GLM_EMPTY)
        } else if (response.code == 502 || response.code == 504) {
            throw AiImportException("AI 服务网关超时（${response.code}），请重试", AiErrorType.GATEWAY_TIMEOUT)
        } else {
            throw AiImportException("AI 服务错误（HTTP ${response.code}）：$rawError", AiErrorType.SERVER)
        }

        // Only the GLM branch produces a value, because every other branch throws. This line
        // therefore always reports a GLM_ERROR.
        throw AiImportException("AI 模型调用失败：$displayError", AiErrorType.GLM_ERROR)
    }

    parseAiScreenshotImportItems(responseBody)
}
