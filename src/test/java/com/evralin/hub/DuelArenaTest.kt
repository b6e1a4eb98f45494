package com.evralin.hub

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DuelArenaTest {
    private val host = JsHost()
    private val manager = host.viewManagers.single() as EvralinDuelArenaManager
    private val view = manager.createView(1, ThemedReactContext(host.context, host.context), null, null, null)
    private val web = view.getChildAt(0) as WebView

    private fun get(url: String, method: String = "GET") = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    })!!

    @Test fun pageReceivesEachNewSnapshotOnceLoaded() {
        assertEquals("https://evralin-duel.invalid/index.html", shadowOf(web).lastLoadedUrl)
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("snapshot", """{"round":1,"name":"a\"b"}""")))
        assertEquals(null, shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, "https://evralin-duel.invalid/other.html")
        assertEquals(null, shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, "https://evralin-duel.invalid/index.html")
        assertEquals("""window.receiveArena("{\"round\":1,\"name\":\"a\\\"b\"}")""", shadowOf(web).lastEvaluatedJavascript)
        web.evaluateJavascript("marker", null)
        manager.setSnapshot(view, """{"round":1,"name":"a\"b"}""")
        assertEquals("marker", shadowOf(web).lastEvaluatedJavascript)
        manager.setSnapshot(view, """{"round":2}""")
        assertEquals("""window.receiveArena("{\"round\":2}")""", shadowOf(web).lastEvaluatedJavascript)
        manager.onDropViewInstance(view)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test fun onlyThePageAndListedAssetsAreServed() {
        val page = get("https://evralin-duel.invalid/index.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("window.receiveArena = function (snapshot)"))
        for (url in listOf(
            "https://evralin-duel.invalid/assets/app.js", "https://evralin-duel.invalid/assets/run.exe",
            "https://evralin-duel.invalid/assets/img/a.png", "https://evralin-duel.invalid/other.html",
            "https://example.com/index.html",
        )) assertEquals(url, 404, get(url).statusCode)
        assertEquals(404, get("https://evralin-duel.invalid/index.html", "POST").statusCode)
    }
}
