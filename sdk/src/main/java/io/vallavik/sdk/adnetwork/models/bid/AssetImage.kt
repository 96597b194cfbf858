/*
 * Image asset shapes: the request states type, exact or minimum size and accepted MIME types, and
 * the response gives a required URL with the served size.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetImage {
    class Request {
        @SerializedName("type")
        var type: Int? = null
        @SerializedName("w")
        var width: Int? = null
        /**
         * wmin and hmin give lower bounds, paired with w and h for exact sizes.
         */
        @SerializedName("wmin")
        var minWidth: Int? = null
        @SerializedName("h")
        var height: Int? = null
        @SerializedName("hmin")
        var minHeight: Int? = null
        @SerializedName("mimes")
        var mimes: Array<String>? = null
        @SerializedName("ext")
        var extension: Any? = null
    }

    class Response(@field:SerializedName("url")
                   val url: String) {
        @SerializedName("type")
        var type: Int? = null
        @SerializedName("w")
        var width: Int? = null
        @SerializedName("h")
        var height: Int? = null
        @SerializedName("ext")
        var extension: Any? = null
    }

    class Type {
        /**
         * Type codes for type; only ICON and MAIN are defined here.
         */
        companion object {
            const val ICON = 1
            const val MAIN = 3
        }
    }
}
