/*
 * Gson maps container JSON onto this data class and its nested Core; the dsps key becomes
 * platforms and may be null, while name, status, publisherId and url default to null.
 */
package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

data class Container(
    @SerializedName("id") val id: Int,
    @SerializedName("core") val core: Core,
    @SerializedName("inventories") val inventories: List<Inventory>,
    @SerializedName("dsps") var platforms: List<DemandSidePlatform>?,
    @SerializedName("capping") var capping: Capping
) {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("publisher_id")
    var publisherId: String? = null

    @SerializedName("url")
    var url: String? = null

    /**
     * Has no SerializedName, so Gson uses the field name configurationID as the JSON key.
     */
    var configurationID: String? = null

    data class Core(
        @SerializedName("url") var url: String,
        @SerializedName("type") var type: String,
        @SerializedName("name") var name: String,
        @SerializedName("domain") var domain: String
    )
}
