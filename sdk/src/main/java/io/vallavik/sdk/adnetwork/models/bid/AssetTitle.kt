/*
 * Title asset: the request needs a maximum length, and the response carries the required text with
 * an optional length.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetTitle {
    class Request(@field:SerializedName("len")
                  val length: Int) {
        @SerializedName("ext")
        var extension: Any? = null
    }

    class Response(@SerializedName("text")
                   val text: String) {
        @SerializedName("len")
        var length: Int? = null
        @SerializedName("ext")
        var extension: Any? = null
    }
}
