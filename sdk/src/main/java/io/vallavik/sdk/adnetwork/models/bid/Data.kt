/*
 * Holds a data record and its segments; every field starts null, and Gson maps each to its
 * annotated JSON key.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("segment")
    var segment: Array<Segment>? = null

    /**
     * Typed Any, so Gson reads this extension into generic maps, lists or primitives.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
