package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable so a size can be given either as w/h or as wratio/hratio with wmin.
 * Example: a 16:9 ratio is widthRatio 16 and heightRatio 9.
 */
class Format {
    @SerializedName("w")
    var width: Int? = null
    // Width in device independent pixels (DIPS).

    @SerializedName("h")
    var height: Int? = null
    // Height in device independent pixels (DIPS).

    @SerializedName("wratio")
    var widthRatio: Int? = null
    // Relative width when expressing size as a ratio.

    @SerializedName("hratio")
    var heightRatio: Int? = null
    // Relative height when expressing size as a ratio.

    @SerializedName("wmin")
    var widthMin: Int? = null
    /* The minimum width in density independent pixels (DIPS) at which the ad will be displayed the size is expressed as a ratio. */

    @SerializedName("ext")
    var extension: Any? = null
}
