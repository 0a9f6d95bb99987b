/*
 * Preloads an ad page into an off-screen WebView and keeps it alive until it is shown or one of
 * two timers expires. preload posts to the ad's html URL with encoded catalog-frame parameters,
 * exposes this object and mraidJSInterface to page scripts, and starts a hold timer and a
 * page-ready timer through mraidPreloadHandler. The handler reports back through
 * onHoldTimerExpired and onPageReadyTimeout. Both timeouts and main-frame load errors end in
 * failAndClear, which empties the handler queue, removes the WebView through the cache listener
 * and destroys it; markDisplayed shields the WebView from the timeouts. Bridge calls from page
 * scripts go to appJSInterface when one is attached, and abort and pageReady otherwise fall back
 * to mraidJSInterface on the handler.
 */
package mraid.preload

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import mraid.webview.BaseWebView
import mraid.webview.PostBodyEncoders
import mraid.ads.model.PreloadAd
import mraid.bridge.AppJavascriptBridge
import mraid.power.PowerSaveModeListener
import mraid.js.MraidJsInterface
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.spaghetti.fast.intercept.RedirectTraffic

/**
 * WebView that preloads an MRAID ad for a placement and forwards JavaScript bridge calls
 * to [appJSInterface] once one is attached.
 */

class MraidPreloadWebView(
    applicationContext: Context,
    val placementName: String,
    val mraidPreloadHandler: PreloadHandler,
    private val mraidPreloadedWebViewListener: PreloadListener,
    val mraidJSInterface: MraidJsInterface = MraidJsInterface(),
    queryParams: ParameterCollectorIf,
    val placementId: Long,
    powerSaveModeListener: PowerSaveModeListener
) : BaseWebView(applicationContext, null),
    PreloadHandler.PreloadHandlerListener,
    AppJavascriptBridge {

    /**
     * Incremented once per preload call and never reset here, so it counts the loads made into
     * this WebView.
     */
    internal var preloadMraidCalled = 0
    internal var rewardToken: String? = null
    internal var displayed = false
    internal var adId: String? = null
    /**
     * True until preload starts a load; onPageFinished only logs a message while it is still set.
     */
    internal var blankPage = false
    /**
     * Set by pageReady and reset by each preload; onPageReadyTimeout fails the ad only while it is
     * false.
     */
    var pageReadyCalled = false

    /**
     * Target for bridge calls; while it is null, most bridge methods do nothing.
     */
    var appJSInterface: AppJavascriptBridge? = null

    init {
        // Registers this WebView for the handler's timer callbacks before any preload can start a
        // timer.
        mraidPreloadHandler.setListener(this)
        blankPage = true
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    internal fun preload(ad: PreloadAd, catalogFrameParams: String) {
        HyprMXLog.d("preloadMraidOffer for placement $placementName")
        preloadMraidCalled++
        rewardToken = ad.rewardedInfo.rewardToken
        blankPage = false
        pageReadyCalled = false
        adId = ad.rewardedInfo.id

        // Drops everything still queued on the handler from an earlier preload, such as the
        // fallback posts from abort and pageReady.
        mraidPreloadHandler.removeCallbacksAndMessages(null)

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                HyprMXLog.d("WebView onPageFinished for url - $url")

                when {
                    blankPage -> HyprMXLog.i("Mraid ad was cleared before WebView was finished loading.")
                    "about:blank" == url -> HyprMXLog.i("about:blank finished loading so ignoring firing MRAID events.")
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                HyprMXLog.d("WebView onPageStarted for url - $url")
            }

            override fun onReceivedError(
                view: WebView, errorCode: Int,
                description: String, failingUrl: String
            ) {
                // This legacy callback fails the ad on any error, without the main-frame check
                // that the newer overload makes.
                failAndClear("deprecated onReceivedError called while loading in MRAID ad: $description")
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                if (request.url != null) {
                    val requestURI = RedirectTraffic.checkConnectionUri(request.url)

                    // Compares against this WebView's current url, so HTTP errors on other
                    // requests, such as images, do not clear the ad.
                    if (requestURI.toString() == url) {
                        failAndClear("onReceivedHttpError called while loading in MRAID ad")
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError?
            ) {
                if (request.isForMainFrame) {
                    failAndClear("onReceivedError called while loading in MRAID ad")
                }
            }
        }

        // Both names become globals in page script; the ad calls this object's
        // @JavascriptInterface methods through the first one.
        addJavascriptInterface(this, "AndroidOfferViewerJavascriptInterface")
        addJavascriptInterface(mraidJSInterface, "mraidJSInterface")

        val postBody =
            PostBodyEncoders.CatalogFrame.encode(catalogFrameParams)

        postUrl(
            ad.html,
            postBody.toByteArray()
        )

        // Start the timers
        mraidPreloadHandler.holdTimer(ad.holdTimerS * 1000)
        // Timer values arrive in seconds and are passed on in milliseconds, so a value of 30
        // becomes 30000.
        mraidPreloadHandler.pageReadyTimer(ad.rewardedInfo.pageReadyTimeoutS * 1000)
    }

    @JavascriptInterface
    override fun abort(context: String) {

        // Without an app interface attached, the abort is handled on the preload handler
        appJSInterface?.run {
            abort(context)
        } ?: mraidPreloadHandler.post {
            mraidJSInterface.onAbort()
        }
    }

    @JavascriptInterface
    override fun adDidComplete() {
        appJSInterface?.adDidComplete()
    }

    @JavascriptInterface
    override fun closeAd() {
        appJSInterface?.closeAd()
    }

    @JavascriptInterface
    override fun endOMSession() {
        appJSInterface?.endOMSession()
    }

    @JavascriptInterface
    override fun pageReady() {
        // Bridge methods run off the main thread, so the flag is set through the handler, queued
        // ahead of the fallback post below.
        mraidPreloadHandler.post { pageReadyCalled = true }

        // Without an app interface attached, page ready is handled on the preload handler
        appJSInterface?.run {
            pageReady()
        } ?: mraidPreloadHandler.post {
            mraidJSInterface.onPageReady()
        }
    }

    @JavascriptInterface
    override fun payoutComplete() {
        appJSInterface?.payoutComplete()
    }

    @JavascriptInterface
    override fun presentDialog(presentDialogJsonString: String) {
        appJSInterface?.presentDialog(presentDialogJsonString)
    }

    @JavascriptInterface
    override fun setClosable(closable: Boolean) {
        appJSInterface?.setClosable(closable)
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(params: String) {
        appJSInterface?.setRecoveryPostParameters(params)
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        appJSInterface?.setTrampoline(trampoline)
    }

    @JavascriptInterface
    override fun startOMSession(sessionData: String) {
        appJSInterface?.startOMSession(sessionData)
    }

    /**
     * Left empty, so page requests to start web traffic are ignored even when an app interface is
     * attached.
     */
    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {
        // no-op
    }

    override fun onPageReadyTimeout() {
        // Clears only an ad whose page has not reported ready and that is not displayed. The listener
        // must be a PreloadCache, or the cast throws.
        if (!pageReadyCalled && !displayed) {
            (mraidPreloadedWebViewListener as PreloadCache).onPageReadyTimedOut(placementName)
            failAndClear("Page ready timer timed out during preload for $placementName. Clearing from MRAID cache.")
        }
    }

    /**
     * Only an undisplayed ad is cleared; once markDisplayed has run, the expiry has no effect.
     */
    override fun onHoldTimerExpired() {

        // hold timer expired
        if (!displayed) {
            failAndClear("Preloaded MRAID ad hold timer timed out for $placementName" +
                    ". Clearing from MRAID cache.")
        }
    }

    /**
     * Empties the handler queue, including any pending fallback posts from abort and pageReady,
     * before the WebView is removed and destroyed.
     */
    fun failAndClear(errorMsg: String) {
        HyprMXLog.e(errorMsg)
        mraidPreloadHandler.removeCallbacksAndMessages(null)
        (mraidPreloadedWebViewListener as PreloadCache).clearPreloadedAd(this)
        destroy()
    }

    /**
     * Empties the handler queue without clearing or destroying the WebView.
     */
    fun cancelPendingCallbacks() {
        mraidPreloadHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Sets the flag that both timeout callbacks check, so a shown ad is not destroyed by them.
     */
    fun markDisplayed() {
        displayed = true
    }

    interface PreloadListener
}
