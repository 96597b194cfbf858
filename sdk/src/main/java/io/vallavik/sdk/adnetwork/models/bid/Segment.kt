package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so keys missing from the JSON stay null. An ext value arrives as
 * generic maps, lists, strings or doubles.
 */
class Segment {

    /**
     * ID of the data segment specific to the exchange.
     */
    @SerializedName("id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    /**
     * String representing the value of the segment.
     * This would be an actual value associated with the ID.
     */
    @SerializedName("value")
    var value: String? = null

    /**
     * Placeholder for exchange-specific extensions to OpenRTB.
     */
    @SerializedName("ext")
    var extension: Any? = null

}
