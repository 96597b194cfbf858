/*
 * Fetches a container's settings over HTTPS and wraps the outcome in an ApiResponse instead of
 * throwing for HTTP or parse failures. init builds the container URI and hands it to doRequest.
 * doRequest opens a GET connection through the shared Client, sets headers and reads the status
 * code. It then maps that code to an error, or parses the body with Gson into the requested class,
 * and disconnects on every exit. Instances come from the companion SingletonHolder, whose
 * constructor argument is a Context.
 */
package io.vallavik.sdk.adnetwork.api

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.internal.ApiError
import io.vallavik.sdk.internal.ApiResponse
import io.vallavik.sdk.internal.ApiResponseCode
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.UriUtils
import java.io.IOException
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection

class CoreApiClient private constructor(val context: Context) {

    /**
     * Obtained once per instance from Client.getInstance, it opens connections, applies headers
     * and supplies the response streams that doRequest reads.
     */
    private val serviceHttpClient = Client.getInstance(context)

    /**
     * Initializes the given container properties.
     *
     * @param containerId Container's id to initialize.
     * @return [ApiResponse] with a successful [Container] or an [ApiError].
     */

    internal fun init(containerId: String): ApiResponse<Container> {

        val uri: Uri = UriUtils.buildUri(
            "https://core-api.example",
            BASE_PATH_CONTAINER_INIT,
            containerId
        )

        // init passes empty maps, so this call adds no headers or query parameters of its own, and
        // a success body is parsed as a Container.
        return doRequest(
            uri,
            emptyMap(), // empty headers
            emptyMap(), // empty query params
            Container::class.java
        )

    }

    /**
     * clazzOfT tells Gson which type to build from a success body. IOExceptions raised while
     * opening, connecting or reading the status go to the outer catch. Any exception after the
     * status is known goes to the inner catch.
     */
    private fun <T> doRequest(
        uri: Uri,
        headers: Map<String, String>, // non null headers
        queryParams: Map<String, String>, // non null query params
        clazzOfT: Class<T>
    ): ApiResponse<T> {

        // Kept nullable and declared outside the try so that finally can disconnect only a
        // connection that was actually opened.
        var conn: HttpsURLConnection? = null
        try {

            conn = serviceHttpClient.openGetConnection(UriUtils.appendQueryParams(uri, queryParams))

            // Set headers
            serviceHttpClient.setRequestHeaders(conn, headers)

            conn.connect()

            // Reading responseCode sends the request and waits for the reply. An IOException here
            // is handled by the outer catch as NETWORK_ERROR.
            val statusCode = conn.responseCode

            return try {

                Log.d(Client.TAG, "Response Code $statusCode for ${conn.url.path}")

                // Branch order matters: 400, 500 and 204 are matched first, then any status of 300
                // or more, and only the rest, such as 200, is parsed. A 404 gives SERVER_ERROR
                // with the message HTTP 404, and a 204 is reported as an error even though it is
                // below 300.
                when (statusCode) {
                    HttpsURLConnection.HTTP_BAD_REQUEST -> {
                        // The 400 body is read through getInputStreamFrom and appended to the
                        // message, so the server's explanation is kept in the ApiError.
                        val data = InputStreamReader(serviceHttpClient.getInputStreamFrom(conn)).readText()
                        ApiResponse.createAsError(
                            ApiResponseCode.INTERNAL_ERROR,
                            ApiError.createWithHttpResponseCode(statusCode, "Bad Request $data")
                        )
                    }
                    HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
                        ApiResponse.createAsError(
                            ApiResponseCode.SERVER_ERROR,
                            ApiError.createWithHttpResponseCode(statusCode, "Server Internal Error")
                        )
                    }
                    HttpsURLConnection.HTTP_NO_CONTENT -> {
                        ApiResponse.createAsError(
                            ApiResponseCode.SERVER_ERROR, ApiError.createWithHttpResponseCode(
                                statusCode, "No Content"
                            )
                        )
                    }
                    // A redirect that was not followed, or any other client or server error.
                    in HttpsURLConnection.HTTP_MULT_CHOICE..Int.MAX_VALUE -> {
                        ApiResponse.createAsError(
                            ApiResponseCode.SERVER_ERROR,
                            ApiError.createWithHttpResponseCode(statusCode, "HTTP $statusCode")
                        )
                    }
                    else -> {
                        //Read JSON response and parse into POJO.

                        val data = InputStreamReader(serviceHttpClient.getInputStreamFrom(conn)).readText()
                        // Every other status, a success, is parsed as T. Gson returns null for an
                        // empty body.
                        ApiResponse.createAsSuccess(Gson().fromJson(data, clazzOfT))
                    }
                }

            } catch (e: Exception) {

                // An IOException while reading or parsing gives NETWORK_ERROR tagged
                // HTTP_RESPONSE_PARSE_ERROR. Any other exception, such as Gson's
                // JsonSyntaxException on malformed JSON, gives INTERNAL_ERROR with a fixed message
                // and no cause.
                when (e) {
                    is IOException -> {
                        ApiResponse.createAsError(
                            ApiResponseCode.NETWORK_ERROR, ApiError(
                                throwable = e,
                                errorCode = ApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR
                            )
                        )
                    }
                    else -> {
                        ApiResponse.createAsError(
                            ApiResponseCode.INTERNAL_ERROR,
                            ApiError("Internal Server Error")
                        )
                    }
                }

            }//END TRY-CATCH

        } catch (e: IOException) {

            // The caught IOException is kept as the ApiError's cause.
            return ApiResponse.createAsError(
                ApiResponseCode.NETWORK_ERROR, ApiError(e)
            )

        } finally {

            // Runs after every return, including both catch paths, so the connection is
            // disconnected whether the request succeeded or failed.
            conn?.disconnect()

        } // END FINALLY

    }

    companion object : SingletonHolder<CoreApiClient, Context>(::CoreApiClient) {

        /**
         * Path segment passed with the host and the container id to UriUtils.buildUri in init.
         */
        private const val BASE_PATH_CONTAINER_INIT = "container"

    }

}
