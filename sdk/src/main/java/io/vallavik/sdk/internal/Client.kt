/*
 * Sends HTTPS requests for the SDK and turns each reply into an ApiResponse. Every verb method
 * follows one path: build the body bytes, open a connection through an open…Connection helper that
 * sets timeouts, method, gzip and User-Agent defaults, apply the caller's headers, connect, write
 * any body, then hand the connection to getServiceResponse, which maps the status code and parses
 * the body with Gson. Transport failures become NETWORK_ERROR responses, and each connection is
 * disconnected in a finally block. The verb methods are inline with a reified type so the parser
 * can test and build the requested result type at run time.
 */
package io.vallavik.sdk.internal

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import io.vallavik.sdk.SingletonHolder
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Each instance takes a Context, which is used only to build the User-Agent; the companion passes
 * this constructor to SingletonHolder as its factory.
 */
internal class Client(context: Context) {
    companion object : SingletonHolder<Client, Context>(::Client) {

        /**
         * Both timeouts are in milliseconds, so connecting and waiting for data may each take up
         * to ten seconds before the connection throws an IOException, which the verb methods turn
         * into NETWORK_ERROR.
         */
        private const val DEFAULT_CONNECT_TIMEOUT_MILLIS: Int = 10000
        private const val DEFAULT_READ_TIMEOUT_MILLIS: Int = 10000

        const val ADNETWORK_API_BASE_URI = "https://adnetwork-core.sdk.example"
        const val TAGS_API_BASE_URI = "https://tags.sdk.example/v1/b"

        /**
         * Shared zero-length body returned for empty form data, which makes the Content-Length
         * header 0.
         */
        private val EMPTY_DATA = byteArrayOf()

        /**
         * Nullable because simpleName is nullable; used as the log tag.
         */
        val TAG: String? = Client::class.simpleName
    }

    /**
     * Read each time a connection is opened to fill the User-Agent header.
     */
    private var userAgentGenerator = UserAgentGenerator(context)
    enum class HttpMethod {
        POST, GET, DELETE, PUT
    }
    /**
     * Copied onto every connection by the open…Connection helpers, as is the read timeout below.
     */
    private var connectTimeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS

    private var readTimeoutMillis: Int = DEFAULT_READ_TIMEOUT_MILLIS

    /**
     * Sends postData as a form-encoded body. The body is encoded before the connection opens so
     * its byte count can go into Content-Length. A MalformedURLException is an IOException and
     * becomes an error response, but the IllegalArgumentException for a non-https URI is not
     * caught and escapes this method.
     */
    @WorkerThread
    inline fun <reified T> post(
        uri: Uri, requestHeaders: Map<String, String>,
        postData: Map<String, String>
    ): ApiResponse<T> {

        val postDataBytes = convertPostDataToBytes(postData)
        var conn: HttpsURLConnection? = null
        try {
            conn = openPostConnection(uri, postDataBytes.size)
            // Caller headers are applied after the defaults, so a caller key such as Content-Type
            // replaces the default value; they must be set before connect(), after which request
            // properties can no longer change.
            setRequestHeaders(conn, requestHeaders)
            conn.connect()
            val outputStream = conn.outputStream
            outputStream.write(postDataBytes)
            outputStream.flush()
            // An IOException from reading the status code propagates out of getServiceResponse and
            // is caught below as a network error.
            return getServiceResponse(conn)
        } catch (e: IOException) {
            return ApiResponse.createAsError<T>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Same flow as post, but the body is a JSON string sent as application/json.
     */
    @WorkerThread
    inline fun <reified T> postWithJson(
        uri: Uri, requestHeaders: Map<String, String>,
        postData: String
    ): ApiResponse<T> {

        Log.d(TAG, postData)
        // Content-Length uses the UTF-8 byte count, not the character count: a body of {"n":"é"}
        // is 9 characters but 10 bytes.
        val postDataBytes = postData.toByteArray()
        var conn: HttpsURLConnection? = null
        try {
            conn = openConnectionWithJson(uri, postDataBytes.size, HttpMethod.POST)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()
            val outputStream = conn.outputStream
            outputStream.write(postDataBytes)
            outputStream.flush()
            return getServiceResponse(conn)
        } catch (e: IOException) {
            return ApiResponse.createAsError<T>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Identical to postWithJson except that the request method is PUT.
     */
    @WorkerThread
    inline fun <reified T> putWithJson(
        uri: Uri, requestHeaders: Map<String, String>,
        postData: String
    ): ApiResponse<T> {

        Log.d(TAG, postData)
        val postDataBytes = postData.toByteArray()
        var conn: HttpsURLConnection? = null
        try {
            conn = openConnectionWithJson(uri, postDataBytes.size, HttpMethod.PUT)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()
            val outputStream = conn.outputStream
            outputStream.write(postDataBytes)
            outputStream.flush()
            return getServiceResponse(conn)
        } catch (e: IOException) {
            return ApiResponse.createAsError<T>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * General form of the JSON senders that takes the method as an argument; it always enables
     * output and writes the body, as the POST and PUT variants do.
     */
    @WorkerThread
    inline fun <reified T> sendRequestWithJson(
        method: HttpMethod,
        uri: Uri, requestHeaders: Map<String, String>,
        postData: String
    ): ApiResponse<T> {

        Log.d(TAG, postData)
        val postDataBytes = postData.toByteArray()
        var conn: HttpsURLConnection? = null
        try {
            conn = openConnectionWithJson(uri, postDataBytes.size, method)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()
            val outputStream = conn.outputStream
            outputStream.write(postDataBytes)
            outputStream.flush()
            return getServiceResponse(conn)
        } catch (e: IOException) {
            return ApiResponse.createAsError<T>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            conn?.disconnect()
        }
    }

    @WorkerThread
    inline fun <reified T> get(
        uri: Uri, requestHeaders: Map<String, String>,
        queryParams: Map<String, String>
    ): ApiResponse<T> {

        // Query parameters are appended to the URI before the connection opens; no body is
        // written, so the response is read right after connect().
        val fullUri = UriUtils.appendQueryParams(uri, queryParams)
        var conn: HttpsURLConnection? = null
        try {
            conn = openGetConnection(fullUri)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()
            return getServiceResponse(conn)
        } catch (e: IOException) {
            return ApiResponse.createAsError<T>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends DELETE with no body and no query parameters; header and response handling match get.
     */
    @WorkerThread
    inline fun <reified T> delete(
        uri: Uri,
        requestHeaders: Map<String, String>
    ): ApiResponse<T> {

        var conn: HttpsURLConnection? = null
        try {
            conn = openDeleteConnection(uri)
            setRequestHeaders(conn, requestHeaders)
            conn.connect()
            return getServiceResponse(conn)
        } catch (e: IOException) {
            return ApiResponse.createAsError<T>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * These helpers are public because a public inline function may only call members visible to
     * its callers. Each returns an unconnected connection with redirects followed, both timeouts
     * set, gzip accepted and, here, output enabled for the body.
     */
    @Throws(IOException::class)
    fun openPostConnection(uri: Uri, postDataSizeByte: Int): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.instanceFollowRedirects = true
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        conn.requestMethod = HttpMethod.POST.name
        conn.doOutput = true
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("User-Agent", userAgentGenerator.userAgent)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("Content-Length", postDataSizeByte.toString())
        return conn
    }

    /**
     * Same settings as openPostConnection, but the method comes from the argument and the content
     * type is JSON.
     */
    @Throws(IOException::class)
    fun openConnectionWithJson(
        uri: Uri, postDataSizeByte: Int,
        method: HttpMethod
    ): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.instanceFollowRedirects = true
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        conn.requestMethod = method.name
        conn.doOutput = true
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("User-Agent", userAgentGenerator.userAgent)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Content-Length", postDataSizeByte.toString())
        return conn
    }

    /**
     * No output, Content-Type or Content-Length is set, because GET sends no body.
     */
    @Throws(IOException::class)
    fun openGetConnection(uri: Uri): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.instanceFollowRedirects = true
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        conn.requestMethod = HttpMethod.GET.name
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("User-Agent", userAgentGenerator.userAgent)
        return conn
    }

    @Throws(IOException::class)
    fun openDeleteConnection(uri: Uri): HttpsURLConnection {
        val conn = openHttpsConnection(uri)
        conn.instanceFollowRedirects = true
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        conn.requestMethod = HttpMethod.DELETE.name
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("User-Agent", userAgentGenerator.userAgent)
        return conn
    }

    /**
     * URL.openConnection returns an HttpsURLConnection only for https URLs; any other scheme is
     * rejected with IllegalArgumentException, which the verb methods do not catch.
     */
    fun openHttpsConnection(uri: Uri): HttpsURLConnection {
        val urlConnection = URL(uri.toString()).openConnection()
        if (urlConnection is HttpsURLConnection) {
            return urlConnection
        } else {
            throw IllegalArgumentException("The scheme of the server url must be https." + uri)
        }
    }

    /**
     * Encodes the map as a URL query string by appending it to an empty URI and taking its encoded
     * query, then returns that string's UTF-8 bytes. An empty map short-circuits to EMPTY_DATA,
     * and a null encoded query also yields it.
     */
    fun convertPostDataToBytes(postData: Map<String, String>): ByteArray {
        if (postData.isEmpty()) {
            return EMPTY_DATA
        }

        val uri = UriUtils.appendQueryParams("", postData)

        try {
            return uri.encodedQuery?.toByteArray(Charsets.UTF_8) ?: EMPTY_DATA
        } catch (e: UnsupportedEncodingException) {
            // Impossible to reach here, because we know Android supports UTF-8 encoding.
            throw RuntimeException(e)
        }
    }

    /**
     * setRequestProperty replaces any earlier value for the same key, so each entry overrides a
     * default; entries are applied in the map's iteration order.
     */
    fun setRequestHeaders(conn: HttpsURLConnection, requestHeaders: Map<String, String>) {
        for ((key, value) in requestHeaders) {
            conn.setRequestProperty(key, value)
        }
    }

    /**
     * Checks run in order: 400 reads the error body into an INTERNAL_ERROR, 500 and 204 become
     * SERVER_ERROR, and any other code of 300 or more falls to the generic branch, so 404 yields
     * "HTTP 404" and 503 yields "HTTP 503". Remaining codes, such as 200 or 201, read the body as
     * the result.
     */
    @Throws(IOException::class)
    inline fun <reified T> getServiceResponse(conn: HttpsURLConnection): ApiResponse<T> {

        // Read outside the try so its IOException reaches the caller, which reports it as
        // NETWORK_ERROR instead of a parse error.
        val responseCode = conn.responseCode
        try {
            Log.d(TAG, "Response Code " + responseCode + " for " + conn.getURL().getPath())
            if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                val inputStream: InputStream = getInputStreamFrom(conn)
                val data = InputStreamReader(inputStream).readText()

                return ApiResponse.createAsError<T>(
                    ApiResponseCode.INTERNAL_ERROR,
                    ApiError.createWithHttpResponseCode(responseCode, "Bad Request " + data)
                )
            } else if (responseCode ==
                HttpsURLConnection.HTTP_INTERNAL_ERROR
            ) {
                return ApiResponse.createAsError<T>(
                    ApiResponseCode.SERVER_ERROR,
                    ApiError.createWithHttpResponseCode(responseCode, "Server Internal Error")
                )
            } else if (responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                // 204 is tested before the success branch, so an empty reply is an error and never
                // a parsed result.
                return ApiResponse.createAsError<T>(
                    ApiResponseCode.SERVER_ERROR,
                    ApiError.createWithHttpResponseCode(responseCode, "No Content")
                )
            } else if (responseCode >= HttpsURLConnection.HTTP_MULT_CHOICE) {
                // A redirect that was not followed, or any other client or server error.
                return ApiResponse.createAsError<T>(
                    ApiResponseCode.SERVER_ERROR,
                    ApiError.createWithHttpResponseCode(responseCode, "HTTP $responseCode")
                )
            } else {
                val inputStream = getInputStreamFrom(conn)
                val data = InputStreamReader(inputStream).readText()
                val gson = Gson()
                // When String is requested, the raw text is returned without Gson; otherwise the
                // body must be JSON that maps onto T.
                if (T::class == String::class) {
                    return ApiResponse.createAsSuccess(data as T)
                } else {
                    val wrapper: T = gson.fromJson(data, T::class.java)
                    return ApiResponse.createAsSuccess(wrapper)
                }
            }
        } catch (e: Exception) {
            // An IOException while reading or unzipping the body is flagged as a parse error;
            // anything else, such as a Gson syntax failure, becomes a generic INTERNAL_ERROR.
            if (e is IOException) {
                return ApiResponse.createAsError<T>(
                    ApiResponseCode.NETWORK_ERROR,
                    ApiError(e, ApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR)
                )
            } else
                return ApiResponse.createAsError<T>(
                    ApiResponseCode.INTERNAL_ERROR,
                    ApiError("Internal Server Error")
                )
        }
    }

    /**
     * Codes below 400 read the normal stream, and 400 and above read the error stream. The
     * requests set Accept-Encoding to gzip themselves, so the body is unwrapped here when the
     * response declares gzip.
     */
    fun getInputStreamFrom(conn: HttpsURLConnection): InputStream {

        val responseCode = conn.responseCode
        var inputStream: InputStream =
            if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) conn.inputStream
            else conn.errorStream
        inputStream = if (isGzipUsed(conn)) GZIPInputStream(inputStream) else inputStream
        return inputStream
    }

    private fun isGzipUsed(conn: HttpsURLConnection): Boolean {
        // Returns true when any value of the header equals gzip ignoring case, so GZIP also
        // counts; a missing header returns false.
        val contentEncodings = conn.headerFields["Content-Encoding"]
        if (contentEncodings != null) {
            for (contentEncoding in contentEncodings) {
                if (contentEncoding.equals("gzip", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }
}
