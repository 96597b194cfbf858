package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Represents a PreBid object carried in a bid.
 */
class PreBid {
    /**
     * Stored request referenced by this PreBid object.
     */
    @SerializedName("storedrequest")
    var storedRequest: StoredRequest? = null

    /**
     * Cache information of the bid.
     */
    @SerializedName("cache")
    var cache: Cache? = null

    /**
     * Targeting key-value pairs
     */
    @SerializedName("targeting")
    var targeting: Targeting? = null

    /**
     * Bid identifier
     */
    @SerializedName("bidid")
    var bidId: String? = null

    /**
     * Extra information
     */
    @SerializedName("meta")
    var meta: Meta? = null

    /**
     * Bid type
     */
    @SerializedName("type")
    var type: String? = null

    /**
     * The id has no setter and is private, so only Gson fills it, by reflection. Kotlin code here
     * can never read it.
     */
    class StoredRequest {
        @SerializedName("id")
        private val id: String? = null
    }

    /**
     * Gson ignores Kotlin nullability. A JSON null for key or url still stores null in these
     * non-null String fields.
     */
    class Cache {
        /**
         * Bids cache object
         */
        @SerializedName("bids")
        var bids: BidCacheInfo? = null

        /**
         * The key uniquely identifies the bid in the prebid cache.
         */
        @SerializedName("key")
        var key: String = ""

        /**
         * PreBid Cache URL
         */
        @SerializedName("url")
        var url: String = ""

        /**
         * Both fields are nullable, so a cache entry with no URL or id leaves them null.
         */
        class BidCacheInfo {
            /**
             * Prebid cache URL
             */
            @SerializedName("url")
            var url: String? = null

            /**
             * Prebid cache asset identifier
             */
            @SerializedName("cacheId")
            var cacheId: String? = null
        }
    }

    class Meta {
        /**
         * Bid advertiser identifier
         */
        @SerializedName("advertiserId")
        var advertiserId: Int? = null

    }

}
