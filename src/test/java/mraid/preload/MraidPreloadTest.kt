/*
 * Tests PreloadCache and MraidPreloadWebView under Robolectric: the posted catalog body, bridge
 * routing, the page-ready and hold timers, and load errors. A shadow WebView keeps the posted
 * body. The test moves the main looper's clock forward by hand, so the timers fire in test time.
 */
package mraid.preload

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import java.lang.reflect.Proxy
import java.net.URLDecoder
import java.time.Duration
import mraid.ads.model.PreloadAd
import mraid.ads.model.RewardedInfo
import mraid.bridge.AppJavascriptBridge
import mraid.power.PowerSaveModeListener
import mraid.webview.PostBodyEncoders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The host's part: Robolectric's WebView ignores postUrl, so this one loads the URL and keeps the body. */
@Implements(WebView::class)
class PostingShadowWebView : ShadowWebView() {
    /**
     * Body of the last postUrl call, or null until the view posts one.
     */
    var postData: ByteArray? = null

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        // Stored before loading, so a test can check both the URL and the body.
        this.postData = postData
        loadUrl(url)
    }
}

/**
 * The Config line gives every WebView in these tests the PostingShadowWebView shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingShadowWebView::class])
class MraidPreloadTest {
    private val cache = PreloadCache(
        RuntimeEnvironment.getApplication(),
        object : ParameterCollectorIf {},
        object : PowerSaveModeListener {}
    )
    /**
     * Hold timer is 60 s and page-ready timeout is 10 s, and the timer tests idle just past those
     * marks.
     */
    private val ad = PreloadAd("https://ads.example/offer", 60, RewardedInfo("ad-1", "token", 10))
    /**
     * Holds a space, &, =, + and a non-ASCII letter, and form encoding must escape each of them.
     */
    private val params = "a b&c=d+é"

    private fun preload() = cache.preloadAd("placement", 7, ad, params)
    private fun shadow(view: MraidPreloadWebView) = Shadow.extract<PostingShadowWebView>(view)
    private fun page(view: MraidPreloadWebView) =
        shadow(view).getJavascriptInterface("AndroidOfferViewerJavascriptInterface") as AppJavascriptBridge
    /**
     * Moves the paused main looper's clock forward and runs whatever falls due, so no real waiting
     * is needed.
     */
    private fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * isForMainFrame is true only for the ad's posted URL, and any other call, such as getUrl,
     * gets the parsed URI.
     */
    private fun request(url: String) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "isForMainFrame") url == ad.html else Uri.parse(url)
        } as WebResourceRequest

    /**
     * Feeds a 500 response to the view's own WebViewClient, as if that URL had failed.
     */
    private fun httpError(view: MraidPreloadWebView, url: String) {
        val response = WebResourceResponse("text/html", "UTF-8", 500, "Server Error", emptyMap(), null)
        shadow(view).webViewClient.onReceivedHttpError(view, request(url), response)
    }

    @Test
    fun preloadPostsEncodedParamsAndCachesView() {
        val view = preload()
        assertEquals(ad.html, shadow(view).lastLoadedUrl)
        assertEquals(PostBodyEncoders.CatalogFrame.encode(params), String(shadow(view).postData!!))
        assertSame(view, page(view))
        assertSame(view.mraidJSInterface, shadow(view).getJavascriptInterface("mraidJSInterface"))
        assertSame(view, cache.getPreloadedAd("placement"))
    }

    @Test
    fun encodedBodyDecodesToOneFieldWithTheParams() {
        val body = PostBodyEncoders.CatalogFrame.encode(params)
        // Because '=' in params becomes %3D, the body splits into exactly two parts. A space
        // becomes '+', '+' becomes %2B and é becomes %C3%A9, and decoding restores each of them.
        assertEquals(listOf("catalogFrameParams", params), body.split("=").map { URLDecoder.decode(it, "UTF-8") })
    }

    @Test
    fun bridgeCallsReachAttachedAppOrMraidJsInterface() {
        val view = preload()
        page(view).abort("ctx")
        page(view).pageReady()
        // With no app interface attached, calls reach mraidJSInterface only after the main looper
        // runs the posted work.
        assertFalse(view.mraidJSInterface.abortReceived)
        idleSeconds(0)
        assertTrue(view.mraidJSInterface.abortReceived && view.mraidJSInterface.pageReadyReceived)

        val calls = mutableListOf<String>()
        // Records each call as its name plus its argument list, and a call with no arguments
        // records only its name.
        view.appJSInterface = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppJavascriptBridge::class.java)) { _, method, args ->
            calls += method.name + (args?.toList() ?: "")
        } as AppJavascriptBridge
        page(view).run { abort("ctx"); pageReady(); setClosable(true); presentDialog("dialog") }
        // No idling is needed here, because once an app interface is attached, calls reach it at
        // once and in order.
        assertEquals(listOf("abort[ctx]", "pageReady", "setClosable[true]", "presentDialog[dialog]"), calls)
    }

    @Test
    fun pageReadyTimeoutClearsUnreadyAdEvenAfterReload() {
        val view = preload()
        // The view is preloaded at 0 s and reloaded at 6 s. It is still cached at 12 s, because
        // the reload restarts the 10 s timeout, and it is cleared by 17 s.
        idleSeconds(6)
        assertSame(view, preload())
        idleSeconds(6)
        assertSame(view, cache.getPreloadedAd("placement"))
        idleSeconds(5)
        assertNull(cache.getPreloadedAd("placement"))
        assertTrue(shadow(view).wasDestroyCalled())
    }

    @Test
    fun readyAdOutlivesPageReadyTimeoutUntilHoldTimer() {
        val view = preload()
        page(view).pageReady()
        // pageReady stops the 10 s timeout, so the view outlives it and goes only when the 60 s
        // hold timer ends.
        idleSeconds(11)
        assertSame(view, cache.getPreloadedAd("placement"))
        assertFalse(shadow(view).wasDestroyCalled())
        idleSeconds(50)
        assertNull(cache.getPreloadedAd("placement"))
        assertTrue(shadow(view).wasDestroyCalled())
    }

    @Test
    fun displayedAdStaysPastBothTimers() {
        val view = preload()
        view.markDisplayed()
        idleSeconds(61)
        assertSame(view, cache.getPreloadedAd("placement"))
        assertFalse(shadow(view).wasDestroyCalled())
    }

    @Test
    fun loadErrorsClearOnlyForPostedUrlAndOnlyTheCachedView() {
        val view = preload()
        // The image URL is not the main frame, so its error leaves the view cached.
        httpError(view, "https://ads.example/image.png")
        assertSame(view, cache.getPreloadedAd("placement"))
        httpError(view, ad.html)
        assertNull(cache.getPreloadedAd("placement"))
        assertTrue(shadow(view).wasDestroyCalled())

        // The old view was removed, so this call creates a new one. An error on the old view then
        // leaves the new cached entry alone.
        val next = preload()
        httpError(view, ad.html)
        // onReceivedError follows the same URL rule, here with a null error.
        shadow(next).webViewClient.onReceivedError(next, request("https://ads.example/image.png"), null)
        assertSame(next, cache.getPreloadedAd("placement"))
        shadow(next).webViewClient.onReceivedError(next, request(ad.html), null)
        assertNull(cache.getPreloadedAd("placement"))
    }
}
