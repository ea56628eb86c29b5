package com.example.fundtracker.data.update

import android.content.Context

import com.example.fundtracker.model.AppUpdateInfo

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import unnamed.iu2
import unnamed.ub2

class AppUpdateRepository {
    private val client: ub2 = ub2.a()
        .b(10L, TimeUnit.SECONDS)
        .G(30L, TimeUnit.SECONDS)
        .K(10L, TimeUnit.SECONDS)
        .a()

    fun fetchUpdateInfo(url: String): AppUpdateInfo? {
        if (url.isBlank()) return null
        val request = iu2.a()
            .o(url)
            .e("User-Agent", "FundTracker/${System.currentTimeMillis()}")
            .b()
        client.w(request).c().use { response ->
            if (!response.t()) return null
            val body = response.b()?.k().orEmpty()
            if (body.isBlank()) return null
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
        val request = iu2.a()
            .o(info.apkUrl)
            .e("User-Agent", "FundTrackerUpdate")
            .b()
        client.w(request).c().use { response ->
            if (!response.t()) return null
            val body = response.b() ?: return null
            val targetDir = File(context.cacheDir, "updates").apply { mkdirs() }
            val target = File(targetDir, "fund-tracker-${info.versionName.ifBlank { info.versionCode.toString() }}.apk")
            if (!isInsideDir(targetDir, target)) return null
            body.b().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            if (!target.exists() || target.length() <= 0L) return null
            if (!looksLikeApk(target)) {
                target.delete()
                return null
            }
            if (info.sha256.isNotBlank() && sha256(target) != info.sha256.trim().lowercase(Locale.US)) {
                target.delete()
                return null
            }
            return target
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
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
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
