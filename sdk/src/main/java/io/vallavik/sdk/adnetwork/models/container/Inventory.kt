/*
 * Describes one ad inventory slot as Gson reads it from JSON, with a fallback BidResponse, a
 * tracker template, the list of DemandSidePlatform entries and a Metadata block of size and
 * playback settings. The constructor holds only id and metadata. The other properties are mutable
 * and sit in the body, each mapped to a JSON key by @SerializedName.
 */
package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.adnetwork.api.BidResponse

/**
 * Generated equals and hashCode use only id and metadata. Metadata is a plain class without its
 * own equals, so two instances match only when they share the same Metadata object.
 */
data class Inventory(
    val id: Int,
    val metadata: Metadata
) {
    @SerializedName("ads_default")
    var defaultAds: BidResponse? = null

    @SerializedName("tracker_template")
    var trackerTemplate: TrackerTemplate? = null

    @SerializedName("dsps")
    var platforms: List<DemandSidePlatform>? = null

    /**
     * Unlike floorPrice, cpm is nullable, so readers must handle null as well as the 0f default.
     */
    @SerializedName("cpm")
    var cpm: Float? = 0f

    @SerializedName("format")
    var format: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("merge")
    var merge: String? = null

    @SerializedName("floor_price")
    var floorPrice: Float = 0f

    @SerializedName("position_id")
    var positionId: Int? = null

    @SerializedName("click_rate")
    var clickRate: Int? = null

    @SerializedName("fill_rate")
    var fillRate: Int? = null

    /**
     * Template equality rests on id alone, because the other fields sit in the body.
     */
    data class TrackerTemplate(
        val id: String
    ) {
        @SerializedName("click_url")
        var clickUrl: String? = null

        @SerializedName("click_image")
        var clickImage: String? = null

        @SerializedName("type")
        var type: String? = null

        @SerializedName("code")
        var code: String? = null

        @SerializedName("price")
        var price: Int? = null

        @SerializedName("name")
        var name: String? = null
    }

    class Metadata {
        @SerializedName("width")
        var width: Int = 0

        @SerializedName("height")
        var height: Int = 0

        /**
         * Bound to the JSON key "mines", so input spelled "mimes" is not read into this field.
         */
        @SerializedName("mines")
        var mimes: List<String>? = null

        @SerializedName("extension")
        var extension: String? = null

        @SerializedName("background_color")
        var backgroundColor: String? = null

        @SerializedName("linearity")
        var linearity: Int? = null

        /**
         * skip and loop start at 0, while the other optional numbers in Metadata start at null.
         */
        @SerializedName("skip")
        var skip: Int? = 0

        @SerializedName("skip_min")
        var skipMin: Int? = null

        @SerializedName("skip_after")
        var skipAfter: Int? = null

        @SerializedName("min_duration")
        var minDuration: Int? = null

        @SerializedName("max_duration")
        var maxDuration: Int? = null

        @SerializedName("min_bitrate")
        var minBitrate: Int? = null

        @SerializedName("max_bitrate")
        var maxBitrate: Int? = null

        @SerializedName("protocols")
        var protocols: List<Int>? = null

        @SerializedName("start_delay")
        var startDelay: Int? = null

        @SerializedName("pass_back")
        var passBack: String? = null

        @SerializedName("loop")
        var loop: Int? = 0
    }
}
