/*
 * Screen width and height kept as strings, serialized as width and height.
 */
package io.vallavik.sdk.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class Screen (
        @SerializedName("width") val width: String,
        @SerializedName("height") val height: String
)
