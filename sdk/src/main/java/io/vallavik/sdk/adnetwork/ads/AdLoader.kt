/*
 * Requests a native ad through AdViewController with a fixed set of six asset requests and reads
 * the returned markup as JSON into a NativeAd with Gson. Both the callback and the AdListener are
 * optional. Callers either construct AdLoader directly or configure a Builder through the
 * companion build. setAdListener only affects responses that arrive after it is called.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import io.vallavik.sdk.adnetwork.api.ApiResult
import io.vallavik.sdk.adnetwork.models.bid.Asset
import io.vallavik.sdk.adnetwork.models.bid.AssetData
import io.vallavik.sdk.adnetwork.models.bid.AssetImage
import io.vallavik.sdk.adnetwork.models.bid.AssetTitle

/**
 * Loads native ads. The callback gets only responses that parse; request and parse failures are
 * logged, and the AdListener, when one is set, hears of each load's success or failure.
 */
class AdLoader(
    context: Context,
    private val adUnitID: Int,
    private val callback: ((NativeAd) -> Unit)? = null
) {

    /**
     * Obtained once from AdViewController.getInstance when the loader is constructed, and used for
     * every loadAd call.
     */
    private var adViewController: AdViewController = AdViewController.getInstance(context)
    private var adListener: AdListener? = null

    fun setAdListener(adListener: AdListener?) {
        this.adListener = adListener
    }

    /**
     * The asset list is rebuilt on each call. The main image asks for at least 300×250 and the
     * icon for at least 40×40. The first three assets set required = 1. The body, call-to-action
     * and sponsored assets leave required unset.
     */
    fun loadAd(adRequest: AdRequest) {
        val assets = arrayOf(
            // main image
            Asset.Request().apply {
                image = AssetImage.Request().apply {
                    type = AssetImage.Type.MAIN
                    minWidth = 300
                    minHeight = 250
                }
                required = 1
            },
            // icon image
            Asset.Request().apply {
                image = AssetImage.Request().apply {
                    type = AssetImage.Type.ICON
                    minWidth = 40
                    minHeight = 40
                }
                required = 1
            },
            // title
            Asset.Request().apply {
                title = AssetTitle.Request(140)
                required = 1
            },
            // body
            Asset.Request().apply {
                data = AssetData.Request().apply { type = AssetData.Type.DESCRIPTION }
            },
            // call to action
            Asset.Request().apply {
                data = AssetData.Request().apply { type = AssetData.Type.CTA_DESCRIPTION }
            },
            // sponsored
            Asset.Request().apply {
                data = AssetData.Request().apply { type = AssetData.Type.SPONSORED }
            }
        )

        // The response lambda handles only the two ApiResult cases. A success still has to pass
        // the Gson parse before it counts as loaded.
        adViewController.requestNativeAd(adUnitID, assets, adRequest, null) { response ->
            when(response) {
                is ApiResult.Success -> {
                    val adMarkup = response.data
                    try {
                        // The callback and onAdLoaded run inside the same try block. An exception
                        // thrown by either one is caught here and reported through
                        // onAdFailedToLoad, even if the callback already received the ad.
                        val nativeAd = Gson().fromJson(adMarkup, NativeAd::class.java)
                        this.callback?.invoke(nativeAd)
                        // The listener is told after the callback runs, so the callback sees the
                        // NativeAd first.
                        adListener?.onAdLoaded(adUnitID)
                    } catch (e: Exception) {
                        val message = "Load Ad failed: Cannot load Ad Markup due to ${e.localizedMessage}"
                        Log.e("AdLoader", message)
                        adListener?.onAdFailedToLoad(adUnitID, message)
                    }
                }
                is ApiResult.Error -> {
                    val message = "Load Ad failed: ${response.error.message}"
                    Log.e("AdLoader", message)
                    adListener?.onAdFailedToLoad(adUnitID, message)
                }
            }
        }
    }

    companion object {
        /**
         * The block runs on a fresh Builder before build. If forNativeAd is never called, the
         * callback stays null and load results reach only the AdListener.
         */
        inline fun build(context: Context, adUnitID: Int, block: Builder.() -> Unit): AdLoader {
            val builder = Builder(context, adUnitID)
            builder.block()
            return builder.build()
        }
    }

    class Builder(private val context: Context, private val adUnitID: Int) {

        private var callback: ((NativeAd) -> Unit)? = null

        fun build(): AdLoader {
            return AdLoader(context, adUnitID, callback)
        }

        /**
         * Calling it again replaces the earlier callback. It returns the same Builder so calls can
         * be chained.
         */
        fun forNativeAd(callback: (NativeAd) -> Unit): Builder {
            this.callback = callback
            return this
        }

    }

}
