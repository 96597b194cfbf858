package tracking

import android.content.Context
import android.util.Log
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.UriUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Calls an ad's tracker URLs (impressions, clicks, video events) with a GET request on the IO
 * dispatcher, so a caller on the main thread never waits; a failed call is only logged.
 */
class TrackingReporter private constructor(context: Context) {

    private val client = Client.getInstance(context)
    private val scope = CoroutineScope(Dispatchers.IO)

    fun report(url: String) = report(url, null)

    /**
     * The id of the ad's bid request goes with the tracker as its `request_id` query parameter.
     */
    fun report(url: String, requestId: String?) {
        scope.launch {
            val params = if (requestId == null) emptyMap() else mapOf("request_id" to requestId)
            try {
                val response = client.get<String>(UriUtils.buildUri(url), emptyMap(), params)
                if (!response.isSuccess) {
                    Log.d(TAG, "Tracker $url failed: ${response.errorData.message}")
                }
            } catch (e: Exception) {
                Log.d(TAG, "Tracker $url failed: $e")
            }
        }
    }

    companion object : SingletonHolder<TrackingReporter, Context>(::TrackingReporter) {
        private val TAG = TrackingReporter::class.simpleName
    }
}
