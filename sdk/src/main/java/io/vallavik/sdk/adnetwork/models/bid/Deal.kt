package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * id is the only required field. bidFloor starts at 0 and the currency at "USD" until they are
 * set.
 */
class Deal(@SerializedName("id") val id: String) {
    @SerializedName("bidfloor")
    var bidFloor: Int = 0

    @SerializedName("bidfloorcur")
    var bidFloorCurrency: String = "USD"

    @SerializedName("at")
    var at: Int? = null
    /* Auction type
     * 1 = First price
     * 2 = Second price plus
     * Other = custom (in ext meta data)
     */

    /******
     * Optional Object
     **********/

    @SerializedName("wseat")
    var whiteListSeatIDs: Array<String>? = null
    @SerializedName("wadomain")
    var advertiserDomains: Array<String>? = null

    @SerializedName("ext")
    var extension: Any? = null
}
