/*
 * Gson model of a bid response, mapping JSON keys to properties through @SerializedName. The seat
 * bids, bid id, no-bid reason and extension are nullable. The nested enum turns the numeric nbr
 * value into a named reason. The nested Extension classes describe the timing and auction fields
 * of an ext object as their own types, while the extension property itself stays untyped as Any?.
 */
package io.vallavik.sdk.adnetwork.api

import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.adnetwork.models.bid.SeatBid

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use. Keys missing from the JSON keep these defaults: an absent cur leaves currency as USD, but
 * an explicit null in the JSON still overrides it.
 */
data class BidResponse(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("seatbid")
    val seatBids: List<SeatBid>? = null,
    @SerializedName("bidid")
    val bidId: String? = null,
    @SerializedName("cur")
    val currency: String? = "USD",
    @SerializedName("customdata")
    val customData: String? = null,
    @SerializedName("nbr")
    val noBidReasonCode: NoBidReasonCode? = null,
    @SerializedName("ext")
    val extension: Any? = null
) {

    /**
     * value holds the numeric no-bid reason, ascending from 0 to 10 in declaration order; the
     * response gives that number.
     */
    enum class NoBidReasonCode(val value: Int) {
        /**
         * Gson matches the nbr value against these serialized names, so 2 in the JSON gives
         * INVALID. A number without a matching constant, such as 11, leaves noBidReasonCode null.
         */
        @SerializedName("0") UNKNOWN(0),
        @SerializedName("1") TECHNICAL(1),
        @SerializedName("2") INVALID(2),
        @SerializedName("3") KNOWN_WEB_SPIDER(3),
        @SerializedName("4") SUSPECTED_NO_HUMAN_TRAFFIC(4),
        @SerializedName("5") CLOUD_DATA_CENTER_PROXY(5),
        @SerializedName("6") UNSUPPORTED_DEVICE(6),
        @SerializedName("7") BLOCKED_PUBLISHER(7),
        @SerializedName("8") UNMATCHED_USER(8),
        @SerializedName("9") DAILY_READER_CAP_MET(9),
        @SerializedName("10") DAILY_DOMAIN_CAP_MET(10);
    }

    data class Extension(
        @SerializedName("tmaxrequest")
        val timeMaxRequest: Int? = null,
        @SerializedName("responsetimemillis")
        val responseTimeMillis: ResponseTimeMillis? = null,
        @SerializedName("prebid")
        val preBid: PreBid? = null

    ) {

        data class PreBid(
            @SerializedName("auctiontimestamp")
            val auctionTimeStamp: Long? = null
        )

        data class ResponseTimeMillis(
            @SerializedName("aicactus")
            val aicactus: Int? = null,
            @SerializedName("cache")
            val cache: Int? = null
        )
    }
}
