package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object represents the video element.
 */
internal class Video {

    /**
     * Required.
     * Content MIME types supported (e.g., "video/x-ms-wmv", "video/mp4").
     */
    @SerializedName("mimes")
    var mimes = listOf("video/mp4")

    /**
     * Recommended.
     * Minimum video ad duration in seconds.
     */
    @SerializedName("minduration")
    var minDuration: Int? = null

    /**
     * Recommended.
     * Maximum video ad duration in seconds.
     */
    @SerializedName("maxduration")
    var maxDuration: Int? = null

    /**
     * Recommended.
     * Array of supported video protocols. RTB Object Spec (and subsequent releases) distinguishes between protocols 2 and 5, and their wrapped variants.
     */
    @SerializedName("protocols")
    var protocols: List<Int>? = null

    /**
     * Recommended.
     * Width of the video player in pixels.
     */
    @SerializedName("w")
    var width: Int? = null

    /**
     * Recommended.
     * Height of the video player in pixels.
     */
    @SerializedName("h")
    var height: Int? = null

    /**
     * Recommended.
     * Start delay in seconds for pre-roll, mid-roll, or post-roll ad placements. Handled as per Flags for Start Delay Parameter.
     */
    @SerializedName("startdelay")
    var startDelay: Int? = null

    /**
     * Recommended.
     * Placement type for the impression. Refer to Ad Placement Subtypes.
     */
    @SerializedName("placement")
    var placement: Int? = null

    /**
     * Recommended.
     * Indicates the linearity of the ad.
     */
    @SerializedName("linearity")
    var linearity: Int? = null

    /**
     * Optional.
     * Indicates if the player will allow the video to be skipped (0 = no, 1 = yes). If 0, then the delivered ad must be non-skippable.
     */
    @SerializedName("skip")
    var skip: Int? = null

    /**
     * Optional.
     * Videos of total duration greater than this number of seconds can be skippable; only relevant if "skip" field is set to 1.
     */
    @SerializedName("skipmin")
    var skipMin: Int? = null

    /**
     * Optional.
     * Number of seconds a video must play before skipping is enabled; only relevant if "skip" field is set to 1.
     */
    @SerializedName("skipafter")
    var skipAfter: Int? = null

    /**
     * Optional.
     * Sequence number of the impression.
     */
    @SerializedName("sequence")
    var sequence: Int? = null

    /**
     * Optional.
     * Blocked creative attributes.
     */
    @SerializedName("battr")
    var attributes: Array<CreativeAttribute>? = null

    /**
     * Optional.
     * Maximum extended video player size that the publisher will allow.
     */
    @SerializedName("maxextended")
    var maxExtended: Int? = null

    /**
     * Optional.
     * Minimum bit rate in Kbps.
     */
    @SerializedName("minbitrate")
    var minBitrate: Int? = null

    /**
     * Optional.
     * Maximum bit rate in Kbps.
     */
    @SerializedName("maxbitrate")
    var maxBitrate: Int? = null

    /**
     * Optional.
     * Indicates whether letter-boxing of 4:3 content into a 16:9 window is allowed (0 = no, 1 = yes).
     */
    @SerializedName("boxingallowed")
    var boxingAllowed: Int? = null

    /**
     * Optional.
     * Playback methods that may be in use. If no list is specified, all methods Flags for Playback Methods are allowed.
     * Only one method is typically used, but multiple are possible.
     */
    @SerializedName("playbackmethod")
    var playbackMethod: Array<Int?>? = null

    /**
     * Optional.
     * The event that causes playback to end. Refer to Playback End.
     * If the field is absent, then the content will be played through to the end.
     */
    @SerializedName("playbackend")
    var playbackEnd: Int? = null

    /**
     * Optional.
     * Supported delivery methods (e.g., streaming, progressive). If absent, it is assumed that all supported methods are acceptable.
     * Refer to Supported Content Delivery Methods.
     */
    @SerializedName("delivery")
    var deliveryMethod: Array<DeliveryMethod>? = null

    /**
     * Optional.
     * Ad position on screen. Refer to Ad Position.
     */
    @SerializedName("pos")
    var position: AdPosition? = null

    /**
     * Optional.
     * Array of Banner objects if companion ads are available.
     */
    @SerializedName("companionad")
    var companionAds: Array<Banner>? = null

    /**
     * Optional.
     * List of supported API frameworks for this impression, null if empty or unknown.
     * If an API is not explicitly listed, it is assumed not to be supported.
     */
    @SerializedName("api")
    var apis: Array<ApiFramework>? = null

    /**
     * Optional.
     * Supported VAST companion ad types. Recommended if companion Banner objects are included via the companionad array. Refer to Companion Type.
     */
    @SerializedName("companiontype")
    var companionTypes: Array<CompanionType>? = null

    /**
     * Optional.
     * Indicates if the ad is meant to loop. See Loop Control.
     */
    @SerializedName("loop")
    var loop: Int? = null

    /**
     * Optional.
     * This object is a placeholder that may contain custom JSON agreed to by the parties to support flexibility beyond the standard defined in this specification.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
