/*
 * Requests a video ad for one ad unit through AdViewController and reports the result to an
 * optional VideoAdListener. loadAd passes the unit, the size and AdType.VIDEO to the controller.
 * Its callback turns success into the payload string and failure into a logged reason. The
 * listener is read only when the callback runs, not when loadAd is called.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.util.Log

import io.vallavik.sdk.adnetwork.api.ApiResult

class VideoAdLoader(
    context: Context,
    private val adUnitID: Int,
    private val adSize: AdSize?
) {

    private var adViewController = AdViewController.getInstance(context)
    var listener: VideoAdListener? = null

    fun loadAd(adRequest: AdRequest) {
        adViewController.request(
            adUnitID,
            adSize,
            AdType.VIDEO,
            adRequest
        ) {response ->
            when (response) {
                is ApiResult.Success -> {
                    // The success payload is cast to String; PlayerView forwards it as the VAST
                    // tag URL.
                    listener?.onVideoAdLoaded(adUnitID, response.data as String)
                }
                is ApiResult.Error -> {
                    // The same text is logged and passed to the listener.
                    val reason = "Load Ad failed: ${response.error.message}"
                    Log.e("AdView", reason)
                    listener?.onVideoAdFailedToLoad(adUnitID, reason)
                }
            }
        }
    }

    class Builder(
        private val context: Context,
        private val adUnitID: Int,
        private val adSize: AdSize?
    ) {

        fun build(): VideoAdLoader {
            return VideoAdLoader(
                context,
                adUnitID,
                adSize
            )
        }
    }

    companion object {

        /**
         * Creates a Builder, runs block on it, then builds. Unlike Builder, this requires a
         * non-null adSize.
         */
        inline fun build(
            context: Context,
            adUnitID: Int,
            adSize: AdSize,
            block: Builder.() -> Unit
        ): VideoAdLoader {
            return Builder(
                context,
                adUnitID,
                adSize
            ).apply(block).build()
        }
    }
}
