/*
 * Web client for the interstitial's WebView. After each page load it injects a script that relays
 * window message events to Android.onReceiveMessage. Every navigation is routed through
 * adListener.shouldOverrideOnAdClicked, which opens approved URLs in an external viewer and
 * dismisses the dialog.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(private val webView: WebView, private val adView: InterstitialAdView):
	WebViewClient() {
	override fun onPageFinished(view: WebView?, url: String?) {
		// forward window messages from the ad page to the native bridge
		val jsCode =
			"javascript:window.addEventListener('message', function(event) { Android.onReceiveMessage(event.data); });"
		// A javascript: URL runs the script in the page currently loaded.
		webView.loadUrl(jsCode)
	}

	@Deprecated("Deprecated in Java")
	override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
		// True only when a listener exists and returns true; with no listener, the click does
		// nothing.
		if (adView.adListener?.shouldOverrideOnAdClicked(
				adView.interstitialPopup,
				Uri.parse(url)
			) == true
		) {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			// Required because the intent may start outside the current task.
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			adView.activity.startActivity(intent)
			adView.dialog.dismiss()
		}
		// Always true, so the WebView never navigates itself, and declined links are simply
		// dropped.
		return true
	}

	/**
	 * Variant that receives a request object; a null request is ignored.
	 */
	override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
		if (request != null) {
			if (adView.adListener?.shouldOverrideOnAdClicked(
					adView.interstitialPopup,
					request.url
				) == true
			) {
				val intent = Intent(Intent.ACTION_VIEW, request.url)
				intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
				adView.activity.startActivity(intent)
				adView.dialog.dismiss()
			}
		}
		return true
	}
}
