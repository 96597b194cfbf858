package io.vallavik.sdk

import android.content.Context
import android.text.TextUtils
import androidx.annotation.Keep
import indexing.AdIndexingClient
import io.vallavik.sdk.adnetwork.ads.AdListener
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdLoader
import io.vallavik.sdk.adnetwork.ads.AdType
import io.vallavik.sdk.adnetwork.ads.VideoAdListener
import io.vallavik.sdk.adnetwork.ads.VideoAdLoader
import io.vallavik.sdk.adnetwork.api.TimeCode
import io.vallavik.sdk.adnetwork.models.container.Inventory
import io.vallavik.sdk.extension.getEnvironment
import io.vallavik.sdk.extension.getWriteKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/*
* AdIndexingLoader,
*
*/
@Keep
class AdIndexingLoader(private val context: Context) {

    /*
    * RawTimeCodes,
    *
    */
    // Refilled by setup's IO coroutine while loadAd reads it on the player's thread.
    private var rawTimeCodes: MutableList<TimeCode> = CopyOnWriteArrayList()

    /*
    * AdIndexing Inventory Id,
    *
    */
    private var mInventoryId = 0

    /*
    * Delta Time
    *
    */
    private val DELTA_TIME: Int = 11

    /*
    * AdIndexing Inventory,
    *
    */
    val inventory: Inventory?
        // Looked up on each access, with the id the latest setup call gave.
        get() = Vallavik
                .getInstance(this.context)
                .getAdNetworkInventories().find { it.id == mInventoryId }

    /*
    * AdIndexing ResultListener,
    *
    */
    private var mAdIndexingLoaderSetupListener: AdIndexingLoaderSetupListener? = null

    /*
    * AdIndexing Ad Listener,
    *
    */
    private var mAdListener: AdListener? = null

    /*
    * AdIndexing Setup Listener,
    *
    */
    @Keep
    interface AdIndexingLoaderSetupListener {
        /**
         * Receives the start times of the time codes kept after filtering. All three callbacks run
         * on an IO dispatcher thread.
         */
        fun onSetupSuccess(timeCodes: List<Int>)
        fun onSetupFailed(error: String)
        fun onAdLoad(ad: Any)
    }

    /*
    * AdIndexing Initialization,
    *
    */
    fun setup(
            contentId: String,
            inventoryId: Int,
            adIndexingLoaderSetupListener: AdIndexingLoaderSetupListener,
            adListener: AdListener? = null
    ) {

        /*
        * Set AdIndexingLoaderSetupListener,
        *
        */
        this.mAdIndexingLoaderSetupListener = adIndexingLoaderSetupListener

        /*
        * Set Inventory Id,
        *
        */
        this.mInventoryId = inventoryId

        /*
        * Set Ad Listener,
        *
        */
        this.mAdListener = adListener

        /*
        * Get Write Keys
        *
        */
        val (writeKey, _) = context.getWriteKeys().getOrThrow()

        /*
        * URL
        *
        */
        var url = "https://indexing.example/sdk/v1/"

        /*
        * Get Environment,
        *
        */
        val environment = context.getEnvironment().getOrThrow().toString()

        /*
        * Check Environment,
        *
        */
        if (!TextUtils.isEmpty(environment)) {

            /*
            * Check Environment PROD or STAG or TEST,
            *
            */
            url = when (environment) {
                "PROD" -> "https://indexing.example/sdk/v1/"
                "STAG" -> "https://staging-indexing.example/sdk/v1/"
                "TEST" -> "https://test-indexing.example/sdk/v1/"
                else -> url
            }
        }

        // Time codes are replaced only on success; a failure keeps the earlier list. Codes shorter
        // than DELTA_TIME are dropped: start 100 with end 111 is kept, end 110 is not.
        CoroutineScope(Dispatchers.IO).launch {

            /*
            * Request the indexing data of ad content,
            *
            */
            val indexingResult = AdIndexingClient(context).requestIndexing(url, contentId, writeKey)

            /*
            * Check Indexing Result Success,
            *
            */
            if (indexingResult.isSuccess) {

                /*
                * Clear Raw Time Codes,
                *
                */
                rawTimeCodes.clear()

                /*
                * Indexing Response,
                *
                */
                val indexingResponse = indexingResult.getResponseData()

                /*
                * Get Payload,
                *
                */
                val timeCodes = indexingResponse?.payload?.timeCodes ?: arrayListOf()

                /*
                * Check Time Codes,
                *
                */
                if (timeCodes.isNotEmpty()) {

                    /*
                    * Add Time Codes,
                    *
                    */
                    rawTimeCodes.addAll(
                            timeCodes.filter {

                                /*
                                * Check Duration
                                *
                                */
                                it.end - it.start >= DELTA_TIME
                            }
                    )
                }

                /*
                * Call onSetupSuccess,
                *
                */
                mAdIndexingLoaderSetupListener?.onSetupSuccess(rawTimeCodes.map { it.start })
            } else {

                /*
                * Call onSetupFailed,
                *
                */
                mAdIndexingLoaderSetupListener?.onSetupFailed(indexingResult.errorData.message)
            }
        }
    }

    /*
    * Load the ad with time,
    *
    */
    fun loadAd(realTime: Int) {

        /*
        * Check Inventory State,
        *
        */
        if (inventory == null) {
            // Returns quietly when no inventory matches the id given to setup.
            return
        }

        /*
        * Check Raw Time Codes,
        *
        */
        if (rawTimeCodes.isEmpty()) {
            // Returns quietly before setup has finished or when no time code passed the duration
            // filter.
            return
        }

        /*
        * Get keywords,
        *
        */
        val keywords = getKeywordsBy(realTime = realTime) ?: return

        /*
        * Screen Context,
        *
        */
        val screenContext = hashMapOf<String, Any>("keywords" to keywords)

        // Formats other than these two request nothing.
        when (inventory?.format) {

            /*
            * Inventory Type: native ads,
            *
            */
            AdType.NATIVE.value -> {
                // The keywords reach the ad request through the "keywords" context entry.
                requestNativeAd(screenContext = screenContext)
            }

            /*
            * Inventory Type: "video",
            *
            */
            AdType.VIDEO.value -> {
                requestVideoAd(screenContext = screenContext)
            }
        }
    }

    /* RequestNativeAd */
    private fun requestNativeAd(screenContext: HashMap<String, Any>) {

        /*
        * Create the Native ad Loader,
        *
        */
        val nativeAdLoader: AdLoader = AdLoader
                .Builder(context, mInventoryId)
                .forNativeAd {

                    /*
                    * NativeAd has been loaded,
                    *
                    */
                    mAdIndexingLoaderSetupListener?.onAdLoad(it)
                }
                .build()

        /*
        * Create the Native Ad Request,
        *
        */
        val nativeAdRequest: AdRequest = AdRequest.Builder()
                .apply { context = screenContext }
                .build()

        /*
        * Requests ad data,
        *
        */
        nativeAdLoader.loadAd(nativeAdRequest)

        /*
        * Sets the interfaces to be notified once ad is loaded,
        *
        */
        nativeAdLoader.setAdListener(mAdListener)
    }

    /* RequestVideoAd */
    private fun requestVideoAd(screenContext: HashMap<String, Any>) {

        /*
        * Create the Video ad Loader,
        *
        */
        val videoAdLoader: VideoAdLoader = VideoAdLoader
                .Builder(context, mInventoryId, null)
                .build()

        /*
        * Create the Video Ad Request,
        *
        */
        val videoAdRequest: AdRequest = AdRequest.Builder()
                .apply { context = screenContext }
                .build()

        /*
        * Sets the interface to be notified once the VAST tag URL is loaded,
        *
        */
        videoAdLoader.listener = object : VideoAdListener {
            override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) {
                mAdIndexingLoaderSetupListener?.onAdLoad(vastTagUrl)
                mAdListener?.onAdLoaded(adUnitID)
            }

            override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) {
                mAdListener?.onAdFailedToLoad(adUnitID, error)
            }
        }

        /*
        * Requests ad data,
        *
        */
        videoAdLoader.loadAd(videoAdRequest)
    }

    /*
    * Get keywords by real time,
    *
    */
    private fun getKeywordsBy(realTime: Int): String? {

        /*
        * Check raw time codes is requested,
        *
        */
        val allRequested = rawTimeCodes.all { it.requested }

        /*
        * Check the all time codes is requested,
        *
        */
        if (allRequested) {
            // Returns null once every time code has been requested, so each code triggers at most
            // one request.
            return null
        }

        /*
        * Filter the time code with the real time,
        *
        */
        val filterTimeCodes = rawTimeCodes.filter { rawTimeCode ->
            rawTimeCode.start <= realTime && realTime <= rawTimeCode.end - DELTA_TIME
        }

        /*
         * Check Time Codes is not empty,
         *
         */
        if (filterTimeCodes.isEmpty()) {
            // No time code covers this moment.
            return null
        }

        /*
        * Check any filter time code is requested,
        *
        */
        val anyFilterTimeCodeRequested = filterTimeCodes.any { it.requested }

        /*
        * Skip when a filter time code is already requested,
        *
        */
        if (anyFilterTimeCodeRequested) {
            // If any overlapping code was already used, the whole matching group is skipped,
            // including codes not yet requested.
            return null
        }

        /*
        * Set filter time codes requested status,
        *
        */
        for (filterTimeCode in filterTimeCodes) {
            // Codes are marked before the keywords are returned, so repeated calls in the same
            // window return null.
            filterTimeCode.requested = true
        }

        /*
        * Join the keywords of the filter time codes,
        *
        */
        return filterTimeCodes.asSequence().flatMap(KeywordSequenceMapper).joinToString(",")
    }

    /*
    * Maps a time code to its keywords,
    *
    */
    private object KeywordSequenceMapper : (TimeCode) -> Sequence<String> {
        /**
         * Keywords of all matches are flattened in list order and joined with commas: ["a","b"]
         * and ["c"] give "a,b,c". Codes with no keywords give "", which is still sent.
         */
        override fun invoke(timeCode: TimeCode) = timeCode.keywords.asSequence()
    }
}
