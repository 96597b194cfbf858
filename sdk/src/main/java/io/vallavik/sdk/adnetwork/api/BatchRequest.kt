/*
 * Request body, serialized with Gson, carrying a write key, a list of batches and a send time;
 * typeSDK defaults to adnetwork.
 */
package io.vallavik.sdk.adnetwork.api

import com.google.gson.annotations.SerializedName

import io.vallavik.sdk.adnetwork.models.batch.Batch

data class BatchRequest(
    @SerializedName("writeKey")
    val writeKey: String,

    @SerializedName("batch")
    val batches: List<Batch>,

    @SerializedName("sentAt")
    val sentAt: String,

    @SerializedName("typeSDK")
    val typeSDK: String = "adnetwork"
)
