package io.vallavik.sdk.adnetwork.api

import com.google.gson.annotations.SerializedName

/**
 * A span of a video, in seconds, and the keywords of what it shows. requested marks a span whose
 * ad has been asked for.
 */
class TimeCode {
    @SerializedName("start")
    var start: Int = 0

    @SerializedName("end")
    var end: Int = 0

    @SerializedName("keywords")
    var keywords: List<String> = emptyList()

    var requested: Boolean = false
}
