package indexing

import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.adnetwork.api.TimeCode

/**
 * The indexing service's answer for a video content: its time codes.
 */
class IndexingResponse {
    @SerializedName("payload")
    var payload: Payload? = null

    class Payload {
        @SerializedName("timeCodes")
        var timeCodes: List<TimeCode>? = null
    }
}
