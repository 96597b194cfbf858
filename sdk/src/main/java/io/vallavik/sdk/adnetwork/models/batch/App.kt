/*
 * Describes the host app for JSON serialization; only version may be null, unlike the other three
 * fields.
 */
package io.vallavik.sdk.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("build")
    val build: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("namespace")
    val namespace: String,

    @SerializedName("version")
    val version: String?
)
