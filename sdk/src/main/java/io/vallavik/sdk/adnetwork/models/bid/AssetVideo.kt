/*
 * Gson models for a native video asset. Request carries the constraints sent in a bid request, and
 * Response the returned VAST tag, which NativeAd.mediaContent reads.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetVideo {
    class Request {
        @SerializedName("mimes")
        var mimes: Array<String>? = null
        @SerializedName("minduration")
        var minDuration: Int? = null
        @SerializedName("maxduration")
        var maxDuration: Int? = null
        @SerializedName("protocols")
        var protocols: Array<Int>? = null
        /**
         * ext takes any JSON, which Gson parses untyped.
         */
        @SerializedName("ext")
        var extension: Any? = null
    }

    /**
     * vastTag holds the VAST XML document.
     */
    class Response {
        @SerializedName("vasttag")
        var vastTag: String? = null
        @SerializedName("ext")
        var extension: Any? = null
    }
}
