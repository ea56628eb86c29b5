// Stand-in (test scope) for the app's own services: the remote config (config-host.example/config.json, from the data
// file), the update server (updates.example: update.json and the APK it names, a small zip made here, with that file's
// SHA-256) and the AI screenshot-import service (ai-service.example, the JSON protocol of
// FundRepositoryImportScreenshotWithAi.kt): it reads the holdings out of the request's ocr_text.
package com.example.fundtracker.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class ServiceHosts(private val data: StandInData) {
    private val versionName = data.update["versionName"].asString
    private val apkName = "fund-tracker-$versionName.apk"

    /** A real zip (APKs are zips) naming the update's version; built once, so its SHA-256 stays put. */
    private val apk: ByteArray by lazy {
        ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("META-INF/version.properties").apply { time = 1_600_000_000_000L })
                zip.write("versionCode=${data.update["versionCode"].asInt}\nversionName=$versionName\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
    }

    fun answer(call: StandInCall): MockResponse? = when (call.host) {
        "config-host.example" -> if (call.path == "/config.json") jsonResponse(data.config) else null
        "updates.example" -> when (call.path) {
            "/update.json" -> jsonResponse(data.update.deepCopy().apply {
                addProperty("apkUrl", "https://updates.example/$apkName")
                addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            })
            "/$apkName" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
            else -> null
        }
        "ai-service.example" -> if (call.method == "POST" && call.path == "/scene-import") sceneImport(call.body) else null
        else -> null
    }

    /** Items found in ocr_text; with no text to read, the "Empty response" error the app reports as GLM_EMPTY. */
    private fun sceneImport(body: String): MockResponse {
        val ocrText = runCatching { JsonParser.parseString(body).asJsonObject["ocr_text"]?.asString }.getOrNull().orEmpty()
        if (ocrText.isBlank()) {
            return jsonResponse(json("error" to "Empty response: the request carries no OCR text to read holdings from")).setResponseCode(422)
        }
        return jsonResponse(json("items" to holdingsIn(ocrText)))
    }

    /**
     * One item per line holding a six-digit code: the name is the rest of that line (or the line before), the amount
     * the first number with a decimal point or thousands separators on that line or the lines after it up to the
     * next code.
     */
    private fun holdingsIn(text: String): List<JsonObject> {
        val code = Regex("""(?<![\d.,])\d{6}(?![\d.,])""")
        val amount = Regex("""-?\d{1,3}(?:,\d{3})+(?:\.\d+)?|-?\d+\.\d+""")
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        fun nameIn(line: String) = amount.replace(code.replace(line, " "), " ").trim { !it.isLetterOrDigit() }
        return lines.withIndex().mapNotNull { (i, line) ->
            val found = code.find(line)?.value ?: return@mapNotNull null
            val name = nameIn(line).ifBlank { lines.getOrNull(i - 1)?.takeIf { code.find(it) == null }?.let(::nameIn).orEmpty() }
            val value = (listOf(code.replace(line, " ")) + lines.drop(i + 1).takeWhile { code.find(it) == null })
                .firstNotNullOfOrNull { amount.find(it)?.value }?.replace(",", "")?.toDouble()
            json("c" to found, "n" to name, "a" to value, "confidence" to if (name.isBlank() || value == null) 0.6 else 0.9, "source" to "AI")
        }
    }
}

internal fun jsonResponse(body: JsonObject): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
