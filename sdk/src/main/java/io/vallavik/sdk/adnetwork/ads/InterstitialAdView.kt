/*
 * Shows a full-screen interstitial ad by delegating loading to an InterstitialPopupAdView, then
 * putting its ready WebView into a non-cancellable full-screen dialog, unless cancel() was called
 * first. The unitId and size setters pass their values on to the popup. Popup callbacks are
 * relayed to adListener, and onMessage from the popup dismisses the dialog.
 */
package io.vallavik.sdk.adnetwork.ads

import android.app.Activity
import android.app.Dialog
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.annotation.Keep

@Keep
class InterstitialAdView(var activity: Activity, private var attributeSet: AttributeSet?) {
	/**
	 * Created lazily on first access, copying the current size; setting unitId or size also
	 * creates it.
	 */
	internal val interstitialPopup: InterstitialPopupAdView by lazy { InterstitialPopupAdView(activity, attributeSet).also { it.size = size } }
	constructor(context: Activity): this(context, null)

	var unitId: Int? = null
		set(value) {
			field = value
			interstitialPopup.unitId = value
		}
	var size: AdSize = AdSize.BANNER
		set(value) {
			field = value
			interstitialPopup.size = value
		}

	var type: AdType = AdType.BANNER
	var adListener: AdListener? = null

	/**
	 * Assigned only in showPopUp, so touching it before an ad is shown throws; onMessage swallows
	 * that exception.
	 */
	internal lateinit var dialog: Dialog
	private var isCancelled = false

	private fun showPopUp(webView: WebView, adUnitID: Int) {
		webView.webChromeClient = WebChromeClient()
		webView.webViewClient = PopupWebViewClient(webView, this)
		// create and show the dialog
		dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
		dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
		val params = ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		dialog.setCancelable(false)
		dialog.window?.setLayout(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT
		)
		// onAdLoaded fires only once the dialog is actually on screen, not when the page becomes
		// ready.
		dialog.setOnShowListener { adListener?.onAdLoaded(adUnitID) }
		dialog.setContentView(webView, params)
		try {
			// No dialog is shown on a finishing or destroyed activity; an exception from show() is
			// reported as a load failure instead.
			if(!activity.isFinishing && !activity.isDestroyed) dialog.show()
		} catch (e: Exception) {
			adListener?.onAdFailedToLoad(adUnitID, e.stackTraceToString())
		}
	}

	fun loadAd(adRequest: AdRequest) {
		// Reset so that a cancel() from an earlier load does not block this one.
		isCancelled = false
		interstitialPopup.setListener(object: InterstitialPopupAdView.Listener {
			override fun onAdReady(webView: WebView, adUnitID: Int) {
				if (!isCancelled) {
					showPopUp(webView, adUnitID)
				}else {adListener?.onAdFailedToLoad(adUnitID, "InterstitialAd has been cancelled")}
			}
			override fun onAdFailedToLoad(adUnitID: Int, error: String) { adListener?.onAdFailedToLoad(adUnitID, error) }
			override fun onMessage(message: String) { try { dialog.dismiss() } catch (error: Exception) {} }
		})
		interstitialPopup.loadAd(adRequest)
	}

	/**
	 * Only checked when the popup reports ready: it neither stops the load nor dismisses a dialog
	 * already showing.
	 */
	fun cancel() { isCancelled = true }
}
