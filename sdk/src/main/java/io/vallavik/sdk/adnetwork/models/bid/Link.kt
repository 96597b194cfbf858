package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Destination link of a native ad or asset.
 */
class Link {
    /**
     * Landing URL of the clickable link.
     */
    @SerializedName("url")
    var url: String? = null

    /**
     * Third-party tracker URLs to fire on click.
     */
    @SerializedName("clicktrackers")
    var clickTrackers: Array<String>? = null

    /**
     * Fallback URL for a deep link, used if the url is not supported by the device.
     */
    @SerializedName("fallback")
    var fallback: String? = null

    @SerializedName("ext")
    var extension: Any? = null
}
