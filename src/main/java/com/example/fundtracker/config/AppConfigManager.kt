/*
 * Supplies the remote app configuration from three sources: an in-memory copy, a JSON copy in
 * private SharedPreferences with a save timestamp, and an HTTP fetch. getConfig tries them in that
 * order. If the fetch fails, it falls back to the stored copy regardless of age, and then to
 * RemoteConfig.default(). A successful fetch in getConfig or refreshConfig sets the memory field
 * and rewrites the stored JSON and timestamp together. The AI getters all read through getConfig,
 * so once a config is held in memory they return it without disk or network access.
 */
package com.example.fundtracker.config

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppConfigManager(
    private val context: Context,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    private val gson = Gson()
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Has no expiry of its own: once set, getConfig returns it without the 24-hour check until
     * clearCache or refreshConfig replaces it.
     */
    private var cachedConfig: RemoteConfig? = null

    companion object {
        private const val PREF_NAME = "app_config"
        private const val CACHED_CONFIG = "cached_config"
        private const val LAST_CONFIG_UPDATE = "last_config_update"
        private const val CONFIG_URL = "https://config-host.example/config.json"
        private const val CONFIG_CACHE_HOURS = 24 // 本地缓存24小时
    }

    suspend fun getConfig(): RemoteConfig = withContext(Dispatchers.IO) {
        Log.e("AppConfigManager", "getConfig: called")
        // 如果内存有缓存，直接返回
        cachedConfig?.let {
            Log.e("AppConfigManager", "getConfig: returning cached in memory")
            return@withContext it
        }

        // 检查本地缓存是否过期
        val lastUpdate = prefs.getLong(LAST_CONFIG_UPDATE, 0)
        val now = System.currentTimeMillis()
        // The window is 24*60*60*1000 = 86,400,000 ms, which fits in Int. With no saved timestamp,
        // lastUpdate is 0, so the cache always counts as expired.
        val cacheExpired = (now - lastUpdate) > CONFIG_CACHE_HOURS * 60 * 60 * 1000

        Log.e("AppConfigManager", "getConfig: cacheExpired=$cacheExpired lastUpdate=$lastUpdate")

        // 尝试从本地缓存加载
        if (!cacheExpired) {
            // A missing key yields null, which skips straight to the remote fetch.
            prefs.getString(CACHED_CONFIG, null)?.let { json ->
                try {
                    val config = gson.fromJson(json, RemoteConfig::class.java)
                    cachedConfig = config
                    Log.e("AppConfigManager", "getConfig: loaded from local cache, endpoint=${config.aiScreenshotImport.endpoint}")
                    return@withContext config
                } catch (e: Exception) {
                    // 缓存解析失败，继续获取远程配置
                    Log.e("AppConfigManager", "getConfig: cache parse error", e)
                }
            }
        }

        // 从远程获取
        try {
            val config = fetchConfigFromRemote()
            cachedConfig = config
            saveConfigToCache(config)
            Log.e("AppConfigManager", "getConfig: fetched from remote, endpoint=${config.aiScreenshotImport.endpoint}")
            return@withContext config
        } catch (e: Exception) {
            // 远程获取失败，返回本地缓存或默认配置
            Log.e("AppConfigManager", "getConfig: remote fetch failed", e)
            // When the network fails, a stale copy is preferred over defaults, so the age check is
            // not applied here.
            prefs.getString(CACHED_CONFIG, null)?.let { json ->
                try {
                    val config = gson.fromJson(json, RemoteConfig::class.java)
                    cachedConfig = config
                    Log.e("AppConfigManager", "getConfig: fallback to expired cache")
                    return@withContext config
                } catch (e2: Exception) {
                    // ignore
                }
            }
            Log.e("AppConfigManager", "getConfig: returning default config")
            // The default is not stored in cachedConfig, so the next call tries the cache and
            // network again.
            return@withContext RemoteConfig.default()
        }
    }

    /**
     * The first call in a process may block on disk or network; later calls reuse the memory copy.
     */
    suspend fun getAiScreenshotImportConfig(): AiScreenshotImportConfig {
        return getConfig().aiScreenshotImport
    }

    suspend fun getAiServiceEndpoint(): String {
        return getAiScreenshotImportConfig().endpoint
    }

    suspend fun getDailyLimit(): Int {
        return getAiScreenshotImportConfig().dailyLimit
    }

    suspend fun isAiFeatureEnabled(): Boolean {
        return getAiScreenshotImportConfig().enabled
    }

    /**
     * Throws on a non-2xx status or a missing body, leaving the fallback choice to the caller.
     */
    private suspend fun fetchConfigFromRemote(): RemoteConfig = withContext(Dispatchers.IO) {
        Log.e("AppConfigManager", "fetchConfigFromRemote: fetching from $CONFIG_URL")
        val request = Request.Builder()
            .url(CONFIG_URL)
            .get()
            .header("Cache-Control", "max-age=3600")
            .build()

        try {
            val response = httpClient.newCall(request).execute()
            Log.e("AppConfigManager", "fetchConfigFromRemote: HTTP ${response.code}")
            if (response.isSuccessful) {
                val body = response.body?.string() ?: throw IllegalStateException("Empty response body")
                Log.e("AppConfigManager", "fetchConfigFromRemote: body=$body")
                return@withContext gson.fromJson(body, RemoteConfig::class.java)
            }
            response.close()
            throw IllegalStateException("Failed to fetch config: HTTP ${response.code}")
        } catch (e: Exception) {
            Log.e("AppConfigManager", "fetchConfigFromRemote: exception", e)
            throw e
        }
    }

    private fun saveConfigToCache(config: RemoteConfig) {
        // Both keys go in one edit, so the timestamp always matches the JSON it was saved with.
        prefs.edit {
            putString(CACHED_CONFIG, gson.toJson(config))
            putLong(LAST_CONFIG_UPDATE, System.currentTimeMillis())
        }
    }

    fun clearCache() {
        prefs.edit {
            remove(CACHED_CONFIG)
            remove(LAST_CONFIG_UPDATE)
        }
        // Because the timestamp is removed too, the next getConfig treats the cache as expired and
        // goes to the network.
        cachedConfig = null
    }

    /**
     * Skips the memory and age checks and always fetches. On failure it returns the memory copy or
     * the defaults, but never reads the stored JSON.
     */
    suspend fun refreshConfig(): RemoteConfig = withContext(Dispatchers.IO) {
        try {
            val config = fetchConfigFromRemote()
            cachedConfig = config
            saveConfigToCache(config)
            config
        } catch (e: Exception) {
            e.printStackTrace()
            cachedConfig ?: RemoteConfig.default()
        }
    }
}
