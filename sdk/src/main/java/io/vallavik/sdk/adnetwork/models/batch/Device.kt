/*
 * Device identity for JSON; BatchContext fills id from ANDROID_ID, name from Build.DEVICE and type
 * with the fixed string Android.
 */
package io.vallavik.sdk.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("id")
    val id: String,

    @SerializedName("manufacturer")
    val manufacturer: String,

    @SerializedName("model")
    val model: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: String,
)
