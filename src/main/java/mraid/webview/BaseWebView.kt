package mraid.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView with JavaScript turned on: the page's script is what calls the bridges.
 */
@SuppressLint("SetJavaScriptEnabled")
open class BaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    init {
        // Without this the page's script never runs, so no bridge call arrives.
        settings.javaScriptEnabled = true
    }
}
