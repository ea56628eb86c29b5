/*
 * Checks AppConfigManager's fallbacks in three steps. First comes a fetch over the network from
 * the served config. Then a client whose every request fails returns the copy stored by that
 * fetch. Finally, once the cache is cleared, the same client gets the defaults.
 */
package com.example.fundtracker.config

import androidx.test.core.app.ApplicationProvider
import com.example.fundtracker.StandInsRule
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AppConfigManagerTest {
    @get:Rule
    val standIns = StandInsRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * The interceptor throws before any request is sent, so every call fails as it would offline.
     */
    private val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()

    /**
     * Compares the three fields rather than the config objects themselves.
     */
    private fun AiScreenshotImportConfig.values() = listOf(enabled, endpoint, dailyLimit)

    @Test
    fun withoutTheNetworkTheStoredCopyServesThenTheDefaults() = runBlocking {
        val fetched = AppConfigManager(context).getConfig()
        // The offline manager must return exactly what the online one fetched. For that, the fetch
        // must store its copy where a new instance on the same context can find it.
        assertEquals(fetched, AppConfigManager(context, offline).getConfig())
        AppConfigManager(context, offline).clearCache()
        assertEquals(AiScreenshotImportConfig.default().values(), AppConfigManager(context, offline).getAiScreenshotImportConfig().values())
    }
}
