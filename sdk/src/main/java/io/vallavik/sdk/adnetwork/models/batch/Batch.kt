/*
 * Serializes one tracked message to JSON under the names given in each SerializedName annotation.
 */
package io.vallavik.sdk.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class Batch(
    @SerializedName("writeKey")
    val writeKey: String,

    @SerializedName("anonymousId")
    val anonymousID: String,

    @SerializedName("messageId")
    val messageId: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("timestamp")
    val timestamp: String,
) {
    /**
     * Lies outside the constructor, so it stays null until assigned after the batch is built.
     */
    @SerializedName("context")
    var context: BatchContext? = null
}
