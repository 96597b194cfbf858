/*
 * Models a data asset: the request asks for a data type and maximum length, and the response
 * returns its text value with the same type and length fields. Type lists the codes for type.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetData {
    class Request {
        /**
         * Nullable but defaulting to 0, which matches no Type code below.
         */
        @SerializedName("type")
        var type: Int? = 0
        @SerializedName("len")
        var length: Int? = 0
        @SerializedName("ext")
        var extension: Any? = null
    }

    /**
     * value is the only constructor-required field.
     */
    class Response(@field:SerializedName("value")
                   val value: String) {
        @SerializedName("type")
        var type: Int? = 0
        @SerializedName("len")
        var length: Int? = 0
        @SerializedName("ext")
        var extension: Any? = null
    }

    class Type {
        companion object {
            const val SPONSORED = 1
            const val DESCRIPTION = 2
            const val RATING = 3
            const val SOCIAL_LIKES = 4
            const val DOWNLOADS = 5
            const val PRICE = 6
            const val SEAL_PRICE = 7
            const val PHONE_NUMBER = 8
            const val ADDRESS = 9
            const val ADDITIONAL_DESCRIPTIVE = 10
            const val DISPLAY_URL = 11
            const val CTA_DESCRIPTION = 12
        }
    }
}
