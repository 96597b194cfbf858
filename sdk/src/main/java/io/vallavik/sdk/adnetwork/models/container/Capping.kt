/*
 * Maps the JSON keys blacklist, second, minute, hour and day into Ints; isBlacklist is numeric,
 * not Boolean.
 */
package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

data class Capping(
    @SerializedName("blacklist") val isBlacklist: Int,
    @SerializedName("second") val second: Int,
    @SerializedName("minute") val minute: Int,
    @SerializedName("hour") val hour: Int,
    @SerializedName("day") val day: Int
)
