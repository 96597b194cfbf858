package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * One impression of the bid request. Only one of banner, video or native is set, by the matching
 * ad request builder.
 */
class Impression(@SerializedName("id") val id: String) {
    @SerializedName("banner")
    var banner: Banner? = null

    /**
     * internal because Video is internal.
     */
    @SerializedName("video")
    internal var video: Video? = null

    @SerializedName("native")
    var native: Native? = null

    @SerializedName("ext")
    var extension: Extension? = null

    /**
     * Impression extension carrying the PreBid object and the AiCactus ad info.
     */
    class Extension {
        @SerializedName("prebid")
        var preBid: PreBid? = null

        @SerializedName("aicactusads")
        var aicactusAds: AiCactusAd? = null

        /**
         * Identifies the container and inventory the impression belongs to.
         */
        class AiCactusAd {
            @SerializedName("container_id")
            var containerId: Int? = null

            @SerializedName("inventory_id")
            var inventoryId: Int? = null

            @SerializedName("header_bids")
            var headerBids: List<Any>? = null
        }
    }
}
