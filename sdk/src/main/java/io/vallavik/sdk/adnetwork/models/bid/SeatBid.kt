package io.vallavik.sdk.adnetwork.models.bid

import androidx.annotation.NonNull
import com.google.gson.annotations.SerializedName

class SeatBid(
    /**
     * Array of 1+ Bid objects each related to an impression.
     */
    @SerializedName("bid") @NonNull
    val bids: List<Bid>
) {
    /**
     * Used to express if the bids in the
     * seatbid object must be awarded to the same single or multiple seat owners.
     * If group = 1 then all items in the Bid array are required for the deal,
     * and the bidder must win all these impressions together or lose all.
     * If group = 0 then items in the Bid array are not tied.
     * Bidders can win any number of impressions depending on demand.
     */
    @SerializedName("group")
    var group: Int = 0

    /**
     * Bidder-defined ID for the demand source on
     * whose behalf this bid is made. The exchange is not obligated to
     * pass this along to the publisher, and intermediaries may strip this
     * value out. However, implementers of bidders are encouraged to populate
     * this field consistently across all their bidders, in the form
     * "buyer-name_bidder-name," so that intermediaries can populate a
     * transparency report.
     */
    @SerializedName("seat")
    var seat: String? = null

    /**
     * Placeholder for bidder-specific extensions to OpenRTB.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
