/*
 * Describes one bid request for Gson. Only the id is required; the other sections are mutable and
 * mostly nullable, are set after construction, and are written under their short JSON keys.
 */
package io.vallavik.sdk.adnetwork.api

import androidx.annotation.NonNull

import com.google.gson.annotations.SerializedName

import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.adnetwork.models.bid.Impression
import io.vallavik.sdk.adnetwork.models.bid.Regs
import io.vallavik.sdk.adnetwork.models.bid.Source
import io.vallavik.sdk.adnetwork.models.bid.User

/**
 * Only id is in the primary constructor, so the generated equals, hashCode, copy and toString use
 * id alone. Two requests with the same id compare equal whatever their other fields hold.
 */
data class BidRequest (
    @SerializedName("id")
    @NonNull
    val id: String,
) {
    @SerializedName("imp")
    var impression: Array<Impression>? = null

    @SerializedName("app")
    var app:  ApplicationInfo? = null

    @SerializedName("device")
    var device: Device? = null

    @SerializedName("user")
    var user: User? = null

    @SerializedName("test")
    var test: Int? = null

    @SerializedName("at")
    var auctionType: Int? = null

    @SerializedName("tmax")
    var maximumTime: Int? = null

    @SerializedName("wseat")
    var whiteListSeatIDs: Array<String>? = null

    @SerializedName("bseat")
    var blockListSeatIDs: Array<String>? = null

    @SerializedName("allimps")
    var allImpressions: Int? = null

    @SerializedName("cur")
    var currencies: Array<String>? = null

    @SerializedName("wlang")
    var whiteListLanguages: Array<String>? = null

    @SerializedName("bcat")
    var blockedCategories: Array<String>? = null

    @SerializedName("badv")
    var blockedAdvertiserDomains: Array<String>? = null

    @SerializedName("bapp")
    var blockedApps: Array<String>? = null

    /**
     * Unlike the other sections, source starts as a new Source rather than null, so it is
     * serialized even if nothing sets it.
     */
    @SerializedName("source")
    var source: Source = Source()

    @SerializedName("regs")
    var regs: Regs? = null

    @SerializedName("ext")
    var extension: Map<String, Any>? = null
}
