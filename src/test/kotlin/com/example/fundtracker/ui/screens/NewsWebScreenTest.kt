/*
 * Drives NewsWebScreen inside a Robolectric Compose activity, with the URL held in snapshot state
 * so that assigning a new value recomposes the screen without another setContent. An http address
 * must show the refusal text and put no WebView in the view tree. Once the URL turns to https, the
 * WebView's Robolectric shadow gives the URL it loaded and its WebViewClient, whose answers to
 * in-page links are checked.
 */
package com.example.fundtracker.ui.screens

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.example.fundtracker.ui.ComposeHostActivityRule

/** The in-app web page opens https only, and inside a news page refuses plain http and download links. */
@RunWith(RobolectricTestRunner::class)
class NewsWebScreenTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun opensHttpsOnlyAndBlocksNonHttpsLinks() {
        var url by mutableStateOf("http://news.example.com/a.html")
        compose.setContent { NewsWebScreen(url) }
        compose.onNodeWithText("该链接暂不支持打开").assertIsDisplayed()
        assertNull(findWebView())

        url = "https://news.example.com/a.html"
        // findWebView waits for idle, so the recomposition from the new URL has run; the !! fails
        // the test if no WebView appeared.
        val webView = findWebView()!!
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // True from shouldOverrideUrlLoading means the WebView does not load the link itself.
        fun blocks(link: String) = client.shouldOverrideUrlLoading(webView, request(link))
        assertTrue(blocks("http://news.example.com/b.html"))
        assertTrue(blocks("https://example.com/app/download"))
        assertFalse(blocks("https://news.example.com/b.html"))
    }

    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun findWebView(): WebView? = compose.runOnIdle {
        // Searches depth-first from the decor view and returns the first WebView it meets; a view
        // that is neither a WebView nor a ViewGroup gives null.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(compose.activity.window.decorView)
    }
}
