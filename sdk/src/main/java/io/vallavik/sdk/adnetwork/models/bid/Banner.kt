package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Banner impression. width and height stay null until the bid request client sets them.
 */
class Banner {
    @SerializedName("w")
    var width: Int? = null
    // Width in device independent pixels (DIPS).

    @SerializedName("h")
    var height: Int? = null
    // Height in device independent pixels (DIPS).
}
