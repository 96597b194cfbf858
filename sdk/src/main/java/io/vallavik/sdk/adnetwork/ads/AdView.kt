/*
 * Loads an ad into this view and shows it in a WebView child, using the unitId, size and type
 * inherited from BaseAdView. loadAd asks AdViewController for markup. When URLUtil.isValidUrl
 * accepts the markup, requestPassBack fetches content from that address and that content is shown
 * instead. attachView wraps the markup in an HTML page, replaces any earlier WebView and sends
 * link taps through the listener. The listener hears onAdLoaded only when attachView returns true,
 * and onAdFailedToLoad otherwise.
 */
package io.vallavik.sdk.adnetwork.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.vallavik.sdk.adnetwork.api.ApiResult

open class AdView : BaseAdView {

    /**
     * Assigned in the two-argument constructor, which the one-argument constructor also reaches by
     * passing a null AttributeSet.
     */
    private var adViewController: AdViewController
    /**
     * Set only inside attachView, which is why attachView checks isInitialized before removing an
     * old WebView.
     */
    private lateinit var webView: WebView

    var adListener: AdListener? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        this.adViewController = AdViewController.getInstance(context)
    }

    /**
     * Nothing is requested unless both unitId and size are set. The callbacks below read unitId
     * again when the response arrives.
     */
    override fun loadAd(adRequest: AdRequest) {
        if (unitId != null && size != null) {
            adViewController.request(unitId!!, size, type, adRequest) { response ->
                when(response) {
                    is ApiResult.Success -> {
                        val adMarkup = response.data
                        // Markup that looks like a URL is treated as a pass-back address rather
                        // than as ad content.
                        if (URLUtil.isValidUrl(adMarkup)) {
                            adViewController.requestPassBack(adMarkup) { res ->
                                when(res) {
                                    is ApiResult.Success -> {
                                        val passBackData = res.data
                                        // Whether attachView succeeds decides the outcome: true
                                        // reports onAdLoaded, and false reports NO_WEB_VIEW.
                                        if (attachView(passBackData)) adListener?.onAdLoaded(unitId!!)
                                        else adListener?.onAdFailedToLoad(unitId!!, NO_WEB_VIEW)
                                    }
                                    is ApiResult.Error -> {
                                        val message = "Load Ad failed: ${res.error.message}"
                                        Log.e("AdView", message)
                                        adListener?.onAdFailedToLoad(unitId!!, message)
                                    }
                                }
                            }
                        } else {
                            if (attachView(adMarkup)) adListener?.onAdLoaded(unitId!!)
                            else adListener?.onAdFailedToLoad(unitId!!, NO_WEB_VIEW)
                        }
                    }
                    is ApiResult.Error -> {
                        val message = "Load Ad failed: ${response.error.message}"
                        Log.e("AdView", message)
                        adListener?.onAdFailedToLoad(unitId!!, message)
                    }
                }
            }
        } else {
            // When unitId is also missing, -1 is passed because the listener takes an Int unit ID.
            val message = "Load Ad failed: missing Ad unit ID or size"
            Log.e("AdView", message)
            if (unitId != null) {
                adListener?.onAdFailedToLoad(unitId!!, message)
            } else {
                adListener?.onAdFailedToLoad(-1, message)
            }
        }
    }

    /**
     * Returns true once the new WebView has been added. Any exception during creation or setup
     * returns false, and no view is added in that case.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    internal fun attachView(adMarkup: String): Boolean {
        val html = createHTML(adMarkup)

        try {
            // A new ad replaces the one shown before.
            if (this::webView.isInitialized) {
                // The old WebView is removed and destroyed before a new one is made, so at most
                // one ad WebView is held at a time.
                removeView(webView)
                webView.destroy()
            }

            // Initialize web view
            webView = WebView(context)

            // Both overloads return true, so the WebView never navigates by itself. A tap opens
            // the address through an ACTION_VIEW intent only when the listener returns true, which
            // is the interface default. With no listener set, a tap does nothing.
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    request?.let {
                        adListener?.let {listener ->
                            val result = listener.shouldOverrideOnAdClicked(this@AdView, request.url)
                            if (result) {
                                val intent = Intent(Intent.ACTION_VIEW, request.url)
                                context.startActivity(intent)
                            }
                        }
                    }
                    return true
                }

                // This overload takes the URL as a String and goes through the same listener
                // check.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    adListener?.let {listener ->
                        val result = listener.shouldOverrideOnAdClicked(this@AdView, Uri.parse(url))
                        if (result) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        }
                    }
                    return true
                }
            }

            // Configure web view settings
            val settings: WebSettings = webView.settings
            // Scripts can run and media can autoplay without a user tap.
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false

            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false

            // Takes this view's width and height at the moment attachView runs.
            webView.layoutParams = ViewGroup.LayoutParams(width, height)

            // Loaded with a null base URL as text/html.
            webView.loadDataWithBaseURL(null, html, "text/html", null, null)

            addView(webView)
            return true

        } catch (e: Exception) {
            // Creating a WebView fails on devices without a WebView provider. Errors here are
            // logged, and nothing is logged when the message is null; the ad counts as not loaded.
            e.message?.let { message ->
                if (message.contains("MissingWebViewPackageException") ||
                    message.contains("No WebView installed") ||
                    message.contains("WebView")) {
                    Log.d("Device", "No WebView installed")
                } else {
                    Log.d("Device", message)
                }
            }
            return false
        }
    }


    /**
     * Sets the page viewport to this view's width and removes body margin and padding. For
     * example, with a width of 320 the meta tag reads width=320.
     */
    private fun createHTML(adMarkup: String): String {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<meta name=\"viewport\" content=\"width=$width, shrink-to-fit=YES\">" +
                "<body style=\"margin: 0; padding: 0\">" + adMarkup + "</body>" +
                "</html>"
    }

    private companion object {
        /**
         * Reported whenever attachView returns false, both on the direct path and the pass-back
         * path.
         */
        const val NO_WEB_VIEW = "Load Ad failed: the ad couldn't be shown"
    }


}
