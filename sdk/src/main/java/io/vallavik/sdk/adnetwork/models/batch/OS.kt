/*
 * Operating system name and version, serialized under their same JSON keys.
 */
package io.vallavik.sdk.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class OS (
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String
)
