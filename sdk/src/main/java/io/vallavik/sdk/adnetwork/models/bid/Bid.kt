package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * One bid of a SeatBid, related to an impression.
 */
class Bid {
    /**
     * Bidder generated bid ID.
     */
    @SerializedName("id")
    var id: String? = null

    /**
     * ID of the Impression object in the related bid request.
     */
    @SerializedName("impid")
    var impressionId: String? = null

    /**
     * Bid price in CPM. Stays 0 when the response has no price.
     */
    @SerializedName("price")
    var price: Float = 0f

    /**
     * Ad markup: banner or video markup, or the native response JSON.
     */
    @SerializedName("adm")
    var adMarkup: String? = null
}
