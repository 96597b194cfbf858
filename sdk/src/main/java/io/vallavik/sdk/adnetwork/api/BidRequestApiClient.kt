/*
 * Runs one ad auction for an inventory: it fills a shared bid request, posts it to the core
 * endpoint and to each partner platform, and turns the best bid into ad markup. The banner, video
 * and native builders create the request that postBidRequest then fills from inventory metadata
 * and sends. That request object is changed as it goes, so values set for the core endpoint stay
 * in it for the partner calls. Every request, response, winner and rejection is handed to the
 * batch controller under the container's configuration id.
 */
package io.vallavik.sdk.adnetwork.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.vallavik.sdk.AdNetwork
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdType
import io.vallavik.sdk.adnetwork.models.batch.BatchType
import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Asset
import io.vallavik.sdk.adnetwork.models.bid.Banner
import io.vallavik.sdk.adnetwork.models.bid.Bid
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.adnetwork.models.bid.Impression
import io.vallavik.sdk.adnetwork.models.bid.Native
import io.vallavik.sdk.adnetwork.models.bid.NativeAdRequest
import io.vallavik.sdk.adnetwork.models.bid.PreBid
import io.vallavik.sdk.adnetwork.models.bid.User
import io.vallavik.sdk.adnetwork.models.bid.Video
import io.vallavik.sdk.internal.AnnotationExclusionStrategy
import io.vallavik.sdk.internal.ApiError
import io.vallavik.sdk.internal.BatchController
import io.vallavik.sdk.internal.CappingManager
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.UriUtils
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map

class BidRequestApiClient private constructor(val context: Context) {

    private val serviceHttpClient = Client.getInstance(context)

    /**
     * Bid request bodies and native asset payloads are serialized with this instance, which
     * applies the annotation exclusion strategy; the same instance is passed to the batch
     * controller.
     */
    private val gson: Gson = GsonBuilder()
        .run {
            setExclusionStrategies(AnnotationExclusionStrategy())
        }
        .create()

    private val batchController = BatchController(context, serviceHttpClient, gson)

    /**
     * One client per process, built through the holder from a Context.
     */
    companion object : SingletonHolder<BidRequestApiClient, Context>(::BidRequestApiClient) {
        private val TAG = BidRequestApiClient::class.simpleName
    }

    /**
     * Runs the auction and returns the winning bid's ad markup, or else the inventory's pass-back
     * value, or else an error. The bidRequest must come from one of the builders below, since its
     * first impression is read and changed here.
     */
    suspend fun postBidRequest(inventoryId: Int, adType: AdType, adSize: AdSize?, bidRequest: BidRequest): ApiResult<String> {
        val cappingManager = CappingManager.getInstance(context)
        if (cappingManager.isBlackList) {
            return ApiResult.Error(ApiError("Client is in blacklist"))
        }

        val container = AdNetwork.getInstance(context).container() ?: return ApiResult.Error(ApiError("Not found container"))
        val core = container.core
        val inventory = container.inventories.firstOrNull { it.id == inventoryId } ?: return ApiResult.Error(ApiError("Couldn't find any inventory"))

        // An inventory with no format accepts any ad type.
        if (inventory.format != null && inventory.format != adType.value) {
            return ApiResult.Error(ApiError("Inventory not support this format: ${adType.value}"))
        }

        val metadata = inventory.metadata

        // An explicit size wins over metadata. With adSize null and metadata width 320, the banner
        // width becomes 320.
        if (adType == AdType.BANNER) {
            bidRequest.impression!!.first().banner?.apply {
                width = adSize?.width ?: metadata.width
                height = adSize?.height ?: metadata.height
            }
        }

        if (adType == AdType.VIDEO) {
            bidRequest.impression!!.first().video?.apply {
                width = adSize?.width ?: metadata.width
                height = adSize?.height ?: metadata.height
                // When the metadata lists no mime types, only mp4 is requested.
                mimes = metadata.mimes ?: listOf("video/mp4")
                minBitrate = metadata.minBitrate
                maxBitrate = metadata.maxBitrate
                minDuration = metadata.minDuration
                maxDuration = metadata.maxDuration
                protocols = metadata.protocols
                linearity = metadata.linearity
                skip = metadata.skip
                startDelay = metadata.startDelay
                skipMin = metadata.skipMin
                skipAfter = metadata.skipAfter
                loop = metadata.loop
            }
        }

        // This writes into the inventory's own platform objects: each one takes the url of the
        // container platform with the same id, or null when no id matches.
        val dsps = inventory.platforms?.map {
            it.url = container.platforms?.firstOrNull { dsp -> dsp.id == it.id }?.url
            it
        }

        // Core is always first, so its extension is in place before any partner body is
        // serialized.
        var endpoints = arrayOf(Endpoint("core", core.url, "core"))
        dsps?.forEach {
            // An inventory platform with no matching container platform has no url, and is not
            // asked.
            val url = it.url ?: return@forEach
            endpoints += Endpoint(it.id, url, "dsp", it.directDeal > 0)
        }

        // The flow is cold. Nothing is posted until it is collected below, and then the endpoints
        // are posted one at a time, in order.
        val requests =
            endpoints.asFlow().map {
                val uri = UriUtils.buildUri(it.url)

                // additional extension for core
                if (it.type == "core") {
                    // This sets the first impression's extension on the shared request, so the
                    // later partner bodies carry it as well.
                    appendImpressionExtension(bidRequest, container.id, inventoryId)
                }

                val body = gson.toJson(bidRequest)
                val res = serviceHttpClient.postWithJson<BidResponse>(uri, emptyMap(), body)
                // record bid request data
                batchController.addBatch(BatchType.BID_REQUEST, container.configurationID!!, bidRequest)
                Pair(it.id, res)
            }

        val bidResponses = mutableListOf<Pair<String, BidResponse>>()
        // The 2500 ms limit covers all the posts together. Responses collected before it runs out
        // are kept, and the rest are dropped without an error.
        withTimeoutOrNull(2500) {
            requests.collect { (id, response) ->
                response.getResponseData()?.also {
                    if (response.isSuccess) {
                        bidResponses.add(Pair(id, it))
                        batchController.addBatch(BatchType.BID_RESPONSE, container.configurationID!!, it)
                    }
                }
            }
        }

        val bids = mutableListOf<Bid>()
        var priorityBid: Bid? = null
        // If any endpoint is a direct deal, only the first such endpoint's response is used. When
        // that endpoint did not answer in time, there are no bids, and the outcome falls to
        // pass-back.
        val priorityEndpoint = endpoints.firstOrNull { it.directDeal }
        if (priorityEndpoint != null) {
            bidResponses.firstOrNull { it.first == priorityEndpoint.id }?.also {
                it.second.seatBids?.forEach { seatBid ->
                    bids.addAll(seatBid.bids)
                }
            }
        } else {
            bidResponses.forEach {
                it.second.seatBids?.forEach { seatBid ->
                    bids.addAll(seatBid.bids)
                }
            }
        }

        val bidFloor = inventory.floorPrice
        // Bids priced exactly at the floor are kept. With floor 1.0 and prices 0.5, 1.0 and 2.0,
        // the 2.0 bid wins. A bid without ad markup has nothing to show, and is left out.
        val orderedBids = bids.filter { it.price >= bidFloor && it.adMarkup != null }.toMutableList()
        if (orderedBids.size > 1) {
            orderedBids.sortByDescending {
                it.price
            }
        }

        priorityBid = orderedBids.firstOrNull()
        var result: ApiResult<String> = ApiResult.Error(ApiError("No available ads"))
        // If a bid won, also returns it, so the elvis branches are skipped. Otherwise a non-empty
        // pass-back string is itself the result. When neither is present, a rejection is recorded
        // and the "No available ads" error stays.
        priorityBid?.also {
            // record winner bid
            batchController.addBatch(BatchType.BID_WINNER, container.configurationID!!, bidRequest.id)
            result = ApiResult.Success(it.adMarkup!!)
        } ?: inventory.metadata.passBack?.takeIf { it.isNotEmpty() }?.also {
            result = ApiResult.Success(it)
        } ?: run {
            // Record bid rejected
            batchController.addBatch(BatchType.BID_ERROR, container.configurationID!!, bidRequest.id)
        }

        return result
    }

    /**
     * Each call makes fresh random ids for the request and for its single impression. The caller's
     * AdRequest context becomes the request extension.
     */
    private fun makeBidRequest(adRequest: AdRequest): BidRequest {
        val id = UUID.randomUUID().toString()
        val bidRequest = BidRequest(id).apply {
            device = Device.getInstance(context)
            app = ApplicationInfo.getInstance(context)
            val impressionId = UUID.randomUUID().toString()
            impression = arrayOf(Impression(impressionId))
            user = User()
            extension = adRequest.context
        }
        return bidRequest
    }

    private fun appendImpressionExtension(bidRequest: BidRequest, containerId: Int, inventoryId: Int) {
        bidRequest.impression?.first()?.also {
            it.extension = Impression.Extension().apply {
                preBid = PreBid()
                aicactusAds = Impression.Extension.AiCactusAd().apply {
                    this.containerId = containerId
                    this.inventoryId = inventoryId
                    headerBids = listOf()
                }
            }
        }
    }

    fun bannerAdRequest(adRequest: AdRequest): BidRequest {
        val bidRequest = makeBidRequest(adRequest)
        bidRequest.impression!!.first().banner = Banner()
        return bidRequest
    }

    fun videoAdRequest(adRequest: AdRequest): BidRequest {
        val bidRequest = makeBidRequest(adRequest)
        bidRequest.impression!!.first().video = Video()
        return bidRequest
    }

    /**
     * The asset list is first serialized to a JSON string, and that string is carried inside the
     * native object.
     */
    fun nativeAdRequest(adAssets: Array<Asset.Request>, adRequest: AdRequest): BidRequest {
        val request = NativeAdRequest(adAssets).run { gson.toJson(this) }
        val bidRequest = makeBidRequest(adRequest)
        bidRequest.impression!!.first().native = Native(request)
        return bidRequest
    }

    /**
     * Fetches the url with a plain GET and turns any response body into a success. A response with
     * no body becomes an error. This call is blocking rather than suspending.
     */
    fun passBackRequest(url: String): ApiResult<String> {
        val uri = UriUtils.buildUri(url)
        val result = serviceHttpClient.get<String>(uri, emptyMap(), emptyMap())

        return result.getResponseData()?.let {
            ApiResult.Success(it)
        } ?: run {
            ApiResult.Error(ApiError("Couldn't load passBack"))
        }
    }
}
