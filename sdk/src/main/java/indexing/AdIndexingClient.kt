package indexing

import android.content.Context
import io.vallavik.sdk.internal.ApiResponse
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.UriUtils

/**
 * Asks the indexing service at url for a video content's time codes.
 */
internal class AdIndexingClient(context: Context) {

    private val client = Client.getInstance(context)

    fun requestIndexing(url: String, contentId: String, writeKey: String): ApiResponse<IndexingResponse> =
        client.get(UriUtils.buildUri(url, contentId), emptyMap(), mapOf("writeKey" to writeKey))
}
