package com.example.fundtracker.ui.screens

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private val DETAIL_BLOCKED_HTTPS_PATTERNS = listOf(
    "apps.apple.com",
    "itunes.apple.com",
    "play.google.com",
    "android.myapp.com",
    "sj.qq.com",
    ".apk",
    "/download",
    "downloadapp",
    "openapp"
)

/**
 * A null receiver returns false, so a screen with no content type gets neither link filtering nor
 * reader mode.
 */
private fun WebContentType?.shouldCleanDetailPage(): Boolean = this == WebContentType.NEWS

private fun shouldBlockWebUrl(url: String, webContentType: WebContentType?): Boolean {
    val normalized = url.trim().lowercase()
    // Every type, including null, rejects non-https schemes here. An empty URL fails this test
    // too.
    if (!normalized.startsWith("https://")) return true
    // Only NEWS goes on to the pattern check; other https links always load.
    if (!webContentType.shouldCleanDetailPage()) return false
    return DETAIL_BLOCKED_HTTPS_PATTERNS.any { normalized.contains(it) }
}

/**
 * This is set as the WebView's user agent so that sites serve their phone layout.
 */
private const val MOBILE_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36"

/**
 * Runs after every finished page load. It creates a viewport meta tag if the page has none, fixes
 * the width to the device, and disables pinch zoom and automatic text resizing.
 */
private const val MOBILE_VIEWPORT_SCRIPT = """
(function() {
  var viewport = document.querySelector('meta[name="viewport"]');
  if (!viewport) {
    viewport = document.createElement('meta');
    viewport.name = 'viewport';
    document.head.appendChild(viewport);
  }
  viewport.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no');
  document.documentElement.style.webkitTextSizeAdjust = '100%';
  document.body.style.webkitTextSizeAdjust = '100%';
})();
"""

/**
 * Strips page chrome and rebuilds the body as a single styled article. First the selectors are
 * removed, so the content chosen afterwards has already lost ads, scripts and menus. Note that
 * [class*=...] matches substrings, so a class such as "loading" is removed by the "ad" rule. The
 * article is the first match from the priority list. Failing that, it is the div or section with
 * the longest text. Because only a strictly longer text replaces the current pick, an outer
 * wrapper visited first keeps the win on ties. Title and time are set through textContent, so they
 * are never parsed as HTML.
 */
private const val READER_MODE_SCRIPT = """
(function() {
  document.documentElement.style.background = '#fff';
  document.body.style.background = '#fff';

  var css = '#' + 'reader-root{max-width:720px;margin:0 auto;padding:20px 16px 48px;font-family:system-ui,-apple-system,PingFang SC,Noto Sans SC,sans-serif;color:#1a1a1a;line-height:1.8;font-size:17px}' +
    '#' + 'reader-title{font-size:22px;font-weight:700;line-height:1.4;margin:0 0 12px;color:#000}' +
    '#' + 'reader-time{font-size:13px;color:#999;margin:0 0 24px}' +
    '#' + 'reader-content p{margin:0 0 18px;text-align:justify}' +
    '#' + 'reader-content img{max-width:100%;height:auto;display:block;margin:16px auto;border-radius:4px}' +
    '#' + 'reader-content a{color:#0f766e;text-decoration:underline}' +
    '#' + 'reader-content blockquote{margin:16px 0;padding:12px 16px;border-left:4px solid #0f766e;background:#f5f5f5;color:#555}' +
    '#' + 'reader-content table{width:100%;border-collapse:collapse;margin:16px 0;font-size:14px}' +
    '#' + 'reader-content th,#' + 'reader-content td{border:1px solid #ddd;padding:8px 12px;text-align:left}' +
    '#' + 'reader-content th{background:#f8f8f8;font-weight:600}';

  function removeSelectors(selectors) {
    selectors.forEach(function(sel) {
      try { document.querySelectorAll(sel).forEach(function(e) { if (e && e.parentNode) e.remove(); }); } catch(e) {}
    });
  }

  removeSelectors([
    'script', 'style', 'noscript', 'iframe',
    'nav', 'header', 'footer', 'aside',
    '[class*="ad"]', '[id*="ad"]', '[class*="sidebar"]',
    '[class*="nav"]', '[class*="menu"]', '[class*="footer"]',
    '[class*="recommend"]', '[class*="related"]', '[class*="share"]', '[class*="comment"]',
    '[class*="download"]', '[id*="download"]',
    '[class*="app-download"]', '[id*="app-download"]',
    '[class*="open-app"]', '[class*="guide"]',
    '[class*="hot-news"]', '[class*="hotnews"]',
    '[class*="live"]', '[class*="code"]'
  ]);

  var article = document.querySelector('article') ||
    document.querySelector('[class*="detail-content"]') ||
    document.querySelector('[class*="article-content"]') ||
    document.querySelector('[class*="news-content"]') ||
    document.querySelector('[class*="main-text"]') ||
    document.querySelector('.body') ||
    document.querySelector('#content') ||
    document.querySelector('.content');

  if (!article) {
    var allEls = document.querySelectorAll('div,section');
    var maxText = 0;
    allEls.forEach(function(el) {
      var len = (el.textContent || '').trim().length;
      if (len > maxText) { maxText = len; article = el; }
    });
  }

  if (!article) article = document.body;

  var titleEl = document.querySelector('h1') || document.querySelector('[class*="title"] h1') || document.querySelector('[class*="title"]');
  var title = titleEl ? titleEl.textContent.trim() : document.title || '';
  var timeEl = document.querySelector('time') || document.querySelector('[class*="time"]') || document.querySelector('[class*="date"]') || document.querySelector('[class*="source"]');
  var time = timeEl ? timeEl.textContent.trim() : '';
  var contentHTML = article.innerHTML;

  var style = document.createElement('style');
  style.id = 'fundtracker-reader-css';
  style.textContent = css;
  document.head.appendChild(style);

  var body = document.body;
  body.innerHTML = '';
  var root = document.createElement('div');
  root.id = 'reader-root';
  root.innerHTML = '<h1 id="reader-title"></h1>' +
    (time ? '<p id="reader-time"></p>' : '') +
    '<div id="reader-content">' + contentHTML + '</div>';
  root.querySelector('#reader-title').textContent = title;
  if (time) root.querySelector('#reader-time').textContent = time;
  body.appendChild(root);
})();
"""

// Rewrites the page into reader mode, then shows the WebView.
private fun WebView.injectDetailPageCleanup() {
    // Visibility is set in the completion callback, so the original page layout is never shown
    // before the rewrite.
    evaluateJavascript(READER_MODE_SCRIPT) { visibility = View.VISIBLE }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun NewsWebScreen(
    url: String,
    contentPadding: PaddingValues = PaddingValues(),
    webContentType: WebContentType? = WebContentType.NEWS
) {
    val normalizedUrl = url.trim()
    if (!normalizedUrl.startsWith("https://")) {
        Box(
            modifier = Modifier
                .padding(contentPadding)
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "该链接暂不支持打开",
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        // Returning here keeps AndroidView out of this composition, so no WebView exists for
        // rejected URLs.
        return
    }

    // The factory builds and loads the WebView once. update runs after that and on later
    // recompositions.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript must be on for both injected scripts to run.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.userAgentString = MOBILE_USER_AGENT
                settings.loadWithOverviewMode = false
                // useWideViewPort makes the WebView honor the viewport meta tag written by
                // MOBILE_VIEWPORT_SCRIPT. textZoom 100 keeps font size at the page's own value.
                settings.useWideViewPort = true
                settings.textZoom = 100
                settings.builtInZoomControls = false
                settings.displayZoomControls = false
                // Hidden until the page has been adjusted in onPageFinished
                visibility = View.INVISIBLE
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                    }

                    // The viewport script is queued first on the same page, so it runs before the
                    // reader script.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        view?.evaluateJavascript(MOBILE_VIEWPORT_SCRIPT, null)
                        // NEWS pages stay invisible until the reader rewrite completes; all other
                        // types are revealed right after the viewport script is queued.
                        if (webContentType.shouldCleanDetailPage()) {
                            view?.injectDetailPageCleanup()
                        } else {
                            view?.visibility = View.VISIBLE
                        }
                    }

                    // The WebView does not call this for its own loadUrl calls, so the starting
                    // URL is checked only by the https test above.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        // A missing request URL becomes an empty string, which fails the https
                        // test and is blocked.
                        return shouldBlockWebUrl(request.url?.toString().orEmpty(), webContentType)
                    }
                }
                loadUrl(normalizedUrl)
            }
        },
        modifier = Modifier
            .padding(contentPadding)
            .fillMaxSize(),
        update = { webView ->
            if (webView.url != normalizedUrl) {
                // This compares exact strings against the WebView's current URL, so a changed url
                // parameter triggers a new load.
                webView.loadUrl(normalizedUrl)
            }
        }
    )
}
