package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Loads its ad as AdView does, then takes the WebView out of itself and hands it to its listener,
 * with this view as the page's "Android" JavaScript interface.
 */
class InterstitialPopupAdView(context: Context, attributeSet: AttributeSet?) : AdView(context, attributeSet) {

    interface Listener {
        fun onAdReady(webView: WebView, adUnitID: Int)
        fun onAdFailedToLoad(adUnitID: Int, error: String)
        fun onMessage(message: String)
    }

    private var listener: Listener? = null

    init {
        adListener = object : AdListener {
            override fun onAdLoaded(adUnitID: Int) {
                val webView = getChildAt(0) as WebView
                removeView(webView)
                webView.addJavascriptInterface(this@InterstitialPopupAdView, "Android")
                listener?.onAdReady(webView, adUnitID)
            }

            override fun onAdFailedToLoad(adUnitID: Int, error: String) {
                listener?.onAdFailedToLoad(adUnitID, error)
            }
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Called by the ad page's script, on a JavaScript thread.
     */
    @JavascriptInterface
    fun onReceiveMessage(message: String) {
        listener?.onMessage(message)
    }
}
