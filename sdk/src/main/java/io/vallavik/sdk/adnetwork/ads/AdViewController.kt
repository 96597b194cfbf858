/*
 * Builds a bid request for the chosen ad type, sends it on a background coroutine and delivers the
 * result to the caller's callback on the main thread. `request` and `requestNativeAd` only differ
 * in how the `BidRequest` is built, and both hand off to `postRequestJob`. Pass-back requests skip
 * the bid step and fetch the given URL directly. All work runs in one shared scope on the IO
 * dispatcher.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.adnetwork.api.ApiResult
import io.vallavik.sdk.adnetwork.api.BidRequest
import io.vallavik.sdk.adnetwork.api.BidRequestApiClient
import io.vallavik.sdk.adnetwork.models.bid.Asset
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdViewController(val context: Context){

    private val bidRequestApiClient: BidRequestApiClient = BidRequestApiClient.getInstance(context)

    /**
     * Parent job of `scope`, so every launched request is its child and cancelling this job would
     * cancel all pending requests together.
     */
    private val requestJob: CompletableJob = Job()
    private val scope = CoroutineScope(Dispatchers.IO + requestJob)

    /**
     * Instances are meant to be obtained through the companion's `getInstance(context)` rather
     * than constructed per view.
     */
    companion object : SingletonHolder<AdViewController, Context>(::AdViewController) {
        private val TAG = AdViewController::class.simpleName
    }

    fun request(adUnitID: Int,
                adSize: AdSize?,
                adType: AdType,
                adRequest: AdRequest,
                callback: (ApiResult<String>) -> Unit) {
        // Only `BANNER` selects the banner builder; every other `AdType` passed here, including
        // `NATIVE`, gets a video request.
        val bidRequest: BidRequest =
            if(adType == AdType.BANNER) bidRequestApiClient.bannerAdRequest(adRequest)
        else bidRequestApiClient.videoAdRequest(adRequest)

        postRequestJob(adUnitID, bidRequest, adType, adSize, callback)
    }

    fun requestNativeAd(adUnitID: Int,
                        adAssets: Array<Asset.Request>,
                        adRequest: AdRequest,
                        adSize: AdSize?,
                        callback: (ApiResult<String>) -> Unit){

        val bidRequest: BidRequest =  bidRequestApiClient.nativeAdRequest(adAssets, adRequest)
        postRequestJob(adUnitID, bidRequest, AdType.NATIVE, adSize, callback)
    }

    fun requestPassBack(url: String, callback: (ApiResult<String>) -> Unit){

        scope.launch {
            val response = bidRequestApiClient.passBackRequest(url)
            // The response is produced on an IO thread, so it is switched to `Main` here so
            // callbacks can touch views directly.
            withContext(Dispatchers.Main){
                callback(response)
            }
        }
    }

    /**
     * Shared sender for `request` and `requestNativeAd`; the ad type and size travel with the
     * request so the client can use them alongside the unit ID.
     */
    private fun postRequestJob(adUnitID: Int,
                               bidRequest: BidRequest,
                               type: AdType,
                               adSize: AdSize?,
                               callback: (ApiResult<String>) -> Unit){

        scope.launch {
            val response = bidRequestApiClient.postBidRequest(adUnitID, type, adSize, bidRequest)
            withContext(Dispatchers.Main){
                callback(response)
            }
        }
    }
}
