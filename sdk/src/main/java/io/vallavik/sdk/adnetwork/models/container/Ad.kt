/*
 * Pairs an ad id with its bid response, read from bid_info.
 */
package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

import io.vallavik.sdk.adnetwork.api.BidResponse

data class Ad(val id: String) {

    @SerializedName("bid_info")
    var bid: BidResponse? = null
}
