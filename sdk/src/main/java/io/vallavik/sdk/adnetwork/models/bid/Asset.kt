/*
 * Pairs request and response shapes for one native ad asset, keyed by id, with optional title,
 * image, video or data parts and a free-form extension.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Asset {
    class Request {
        @SerializedName("id")
        var id: Int? = null
        /**
         * Non-null with default 0, so it is always written, unlike the nullable parts.
         */
        @SerializedName("required")
        var required: Int = 0
        @SerializedName("title")
        var title: AssetTitle.Request? = null
        @SerializedName("img")
        var image: AssetImage.Request? = null
        @SerializedName("video")
        var video: AssetVideo.Request? = null
        @SerializedName("data")
        var data: AssetData.Request? = null
        @SerializedName("ext")
        var extension: Any? = null
    }

    class Response {
        @SerializedName("id")
        var id: Int? = null
        @SerializedName("required")
        var required: Int = 0
        @SerializedName("title")
        var title: AssetTitle.Response? = null
        @SerializedName("img")
        var image: AssetImage.Response? = null
        @SerializedName("video")
        var video: AssetVideo.Response? = null
        @SerializedName("data")
        var data: AssetData.Response? = null
        /**
         * Only the response carries a link; the request has no such field.
         */
        @SerializedName("link")
        var link: Link? = null
        @SerializedName("ext")
        var extension: Any? = null
    }
}
