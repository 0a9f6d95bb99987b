package mraid.preload

import android.content.Context
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import mraid.ads.model.PreloadAd
import mraid.power.PowerSaveModeListener

/**
 * The library's start: keeps one preloaded [MraidPreloadWebView] per placement name until the app takes it.
 */
class PreloadCache(
    private val applicationContext: Context,
    private val queryParams: ParameterCollectorIf,
    private val powerSaveModeListener: PowerSaveModeListener
) : MraidPreloadWebView.PreloadListener {

    /**
     * Keyed by placement name, so at most one view per name.
     */
    private val preloadedAds = mutableMapOf<String, MraidPreloadWebView>()

    /** Reuses the view cached for [placementName], or creates one, and preloads [ad] in it. */
    fun preloadAd(placementName: String, placementId: Long, ad: PreloadAd, catalogFrameParams: String): MraidPreloadWebView {
        // A later preload for the same name reloads the existing view, and its placementId is then
        // not used.
        val webView = preloadedAds.getOrPut(placementName) {
            MraidPreloadWebView(
                applicationContext, placementName, PreloadHandler(), this,
                queryParams = queryParams, placementId = placementId, powerSaveModeListener = powerSaveModeListener
            )
        }
        webView.preload(ad, catalogFrameParams)
        return webView
    }

    fun getPreloadedAd(placementName: String): MraidPreloadWebView? = preloadedAds[placementName]

    /** Drops [webView] only while it is still the view cached for its placement. */
    fun clearPreloadedAd(webView: MraidPreloadWebView) {
        // Two-argument remove: a stale view whose placement now holds another view leaves the
        // cache untouched.
        preloadedAds.remove(webView.placementName, webView)
    }

    fun onPageReadyTimedOut(placementName: String) {
        HyprMXLog.d("Page ready timed out for placement $placementName")
    }
}
