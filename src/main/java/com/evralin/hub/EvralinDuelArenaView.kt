/*
 * Hosts a WebView that shows an arena page bundled in the app's assets and pushes the latest
 * snapshot string into it. The page loads from a made-up https host, and shouldInterceptRequest
 * answers each request from assets/duel or with an empty 404, so the page never reaches the
 * network. A snapshot set before the page finishes loading is kept and sent from onPageFinished.
 * After that, each new snapshot is sent at once. dispose must run when the view is dropped.
 */
package com.evralin.hub

import android.graphics.Color
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException

class EvralinDuelArenaView(context: ThemedReactContext) : FrameLayout(context) {
    private val web = WebView(context)
    /**
     * Becomes true only once the entry page has finished loading, so no script is evaluated before
     * then.
     */
    private var loaded = false
    /**
     * Holds the last value from setArenaSnapshot so it can be replayed once the page loads.
     */
    private var snapshot: String? = null

    init {
        web.setBackgroundColor(Color.rgb(33, 26, 25))
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        // Keep the page from bouncing inside the native shell or showing
        // its own scrollbars.
        web.overScrollMode = View.OVER_SCROLL_NEVER
        // JavaScript must be enabled for the page's scripts and the receiveArena calls to run.
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val uri = request.url
                // Serve only GET requests for index.html or a file directly
                // under assets/ on the arena host; everything else is a 404.
                val relative = (uri.encodedPath ?: "").removePrefix("/")
                if (
                    request.method != "GET" ||
                        uri.scheme != "https" ||
                        uri.encodedAuthority != HOST ||
                        (relative != "index.html" && !ASSET.matches(relative))
                ) {
                    return missing()
                }
                // The file extension picks the MIME type. A name with no dot is compared whole
                // and, like any unlisted extension, gets a 404.
                val mime = when (relative.substringAfterLast('.')) {
                    "html" -> "text/html"
                    "js" -> "application/javascript"
                    "css" -> "text/css"
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    "svg" -> "image/svg+xml"
                    "woff2" -> "font/woff2"
                    else -> return missing()
                }
                return try {
                    WebResourceResponse(
                        mime,
                        if (mime.startsWith("image/") || mime.startsWith("font/")) null
                        else "UTF-8",
                        context.assets.open("duel/$relative"),
                    )
                } catch (_: IOException) {
                    missing()
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Only the entry URL turns on rendering; other finished loads are ignored.
                if (url == ENTRY) {
                    loaded = true
                    renderSnapshot()
                }
            }

            // Returning true cancels every navigation the page starts, keeping the WebView on the
            // entry page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true
        }
        web.loadUrl(ENTRY)
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The WebView is sized to exactly fill this view. For example, bounds of 300 by 200 give it
     * 300 by 200 at the origin.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        web.measure(
            MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY)
        )
        web.layout(0, 0, right - left, bottom - top)
    }

    fun dispose() {
        // Cleared first so a later setArenaSnapshot returns early instead of calling into the
        // destroyed WebView.
        loaded = false
        removeView(web)
        web.stopLoading()
        web.destroy()
    }

    fun setArenaSnapshot(value: String?) {
        // Equal strings are skipped, so repeated prop updates don't resend the same snapshot.
        if (value == snapshot) return
        snapshot = value
        renderSnapshot()
    }

    private fun renderSnapshot() {
        val current = snapshot
        if (!loaded || current == null) return
        // JSONObject.quote turns the snapshot into a quoted JavaScript string literal, so {"x":1}
        // is passed as "{\"x\":1}", a single argument.
        web.evaluateJavascript("window.receiveArena(${JSONObject.quote(current)})", null)
    }

    private companion object {
        /**
         * A reserved name that cannot resolve, so all traffic to it is served by the interceptor.
         */
        const val HOST = "evralin-duel.invalid"
        const val ENTRY = "https://evralin-duel.invalid/index.html"
        val ASSET = Regex("assets/[A-Za-z0-9_.-]+")

        /**
         * Empty 404 returned for every refused or unreadable request.
         */
        fun missing(): WebResourceResponse = WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )
    }
}
