/*
 * Models one demand-side platform entry for Gson to fill from JSON, with each body property bound
 * to the key named in its @SerializedName.
 */
package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

/**
 * Only id is in the constructor, so the generated equals, hashCode and copy consider id alone and
 * ignore every body property.
 */
data class DemandSidePlatform(
    val id: String
) {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("credential")
    var credential: Credential? = null

    @SerializedName("bidding_url")
    var url: String? = null

    @SerializedName("header_bidding")
    var headerBidding: Int = 0

    @SerializedName("direct_deal")
    var directDeal: Int = 0

    @SerializedName("domain")
    var domain: String? = null



    class Credential {
        @SerializedName("apiKey")
        var apiKey: String? = null
    }
}
