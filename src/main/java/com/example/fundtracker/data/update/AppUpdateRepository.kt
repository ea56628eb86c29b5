/*
 * Fetches a JSON update manifest and downloads the APK it points to, using one shared OkHttp
 * client with 10-second connect and write timeouts and a 30-second read timeout. fetchUpdateInfo
 * comes first, and the AppUpdateInfo it returns feeds downloadApk. downloadApk writes into the
 * cache's updates folder and keeps the file only after the size, ZIP-header and optional SHA-256
 * checks pass. Both calls block on execute, so on Android they need to run off the main thread.
 * Each returns null rather than a partial result when any step is rejected.
 */
package com.example.fundtracker.data.update

import android.content.Context

import com.example.fundtracker.model.AppUpdateInfo

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateRepository {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .build()

    fun fetchUpdateInfo(url: String): AppUpdateInfo? {
        if (url.isBlank()) return null
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "FundTracker/${System.currentTimeMillis()}")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return null
            // Malformed JSON makes JSONObject throw, so that error reaches the caller instead of
            // null, as do network errors from execute.
            val json = JSONObject(body)
            return AppUpdateInfo(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                title = json.optString("title", "发现新版本"),
                notes = json.optString("notes", ""),
                apkUrl = json.optString("apkUrl", ""),
                force = json.optBoolean("force", false),
                sha256 = json.optString("sha256", ""),
            ).takeIf { it.versionCode > 0 }
        }
    }

    fun downloadApk(context: Context, info: AppUpdateInfo): File? {
        if (info.apkUrl.isBlank()) return null
        val request = Request.Builder()
            .url(info.apkUrl)
            .header("User-Agent", "FundTrackerUpdate")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            val targetDir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The file name uses versionName and falls back to versionCode, giving for example
            // fund-tracker-42.apk when the name is blank.
            val target = File(targetDir, "fund-tracker-${info.versionName.ifBlank { info.versionCode.toString() }}.apk")
            if (!isInsideDir(targetDir, target)) return null
            body.byteStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            if (!target.exists() || target.length() <= 0L) return null
            if (!looksLikeApk(target)) {
                target.delete()
                return null
            }
            // The expected hash is trimmed and lowercased before comparison with the lowercase hex
            // digest; a blank sha256 skips the check.
            if (info.sha256.isNotBlank() && sha256(target) != info.sha256.trim().lowercase(Locale.US)) {
                target.delete()
                return null
            }
            return target
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        // Canonical paths resolve ".." segments, so a versionName such as ../x fails this check
        // that the parent is the updates folder.
        return file.canonicalFile.parentFile == base
    }

    // APK files are ZIP archives, which start with the "PK" signature.
    private fun looksLikeApk(file: File): Boolean {
        if (file.length() < 4L) return false
        val header = ByteArray(4)
        file.inputStream().use { input ->
            if (input.read(header) != 4) return false
        }
        return header[0] == 0x50.toByte() && header[1] == 0x4B.toByte()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
