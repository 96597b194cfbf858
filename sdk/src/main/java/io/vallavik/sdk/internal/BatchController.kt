/*
 * Collects tracking batches in memory and posts them as one JSON request to a fixed HTTPS
 * endpoint. addBatch builds a Batch, adds it to the shared list and serializes the whole list. If
 * that payload reaches the size limit, it is sent at once; otherwise a daemon timer sends it five
 * seconds later. Each add cancels the earlier timer, so only the newest snapshot goes out.
 * sendBatches maps the HTTP status to an ApiResponse and, on success, removes exactly the snapshot
 * it sent. In both places the list is guarded by this instance's monitor.
 */
package io.vallavik.sdk.internal

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import io.vallavik.sdk.adnetwork.api.BatchRequest
import io.vallavik.sdk.adnetwork.models.batch.Batch
import io.vallavik.sdk.adnetwork.models.batch.BatchContext
import io.vallavik.sdk.adnetwork.models.batch.BatchType
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

internal class BatchController(
        private val context: Context,
        private val client: Client,
        private val gson: Gson) {

    /**
     * Batches added but not yet accepted by the server; read and changed only while holding this
     * instance's lock.
     */
    private var batches: MutableList<Batch> = mutableListOf()
    /**
     * At most one delayed send is pending, and every add cancels it before doing anything else.
     */
    private var timer: Timer? = null

    private fun createBatch(type: BatchType, writeKey: String, data: Any?): Batch {
        // A fresh random id is drawn for each batch, so no two batches share a userId here.
        val userId = UUID.randomUUID().toString()
        val ctx = BatchContext(context)
        val batch = Batch(writeKey, userId, UUID.randomUUID().toString(), "track", type.value, getCurrentISODatetime())
        ctx.adData = data
        batch.context = ctx
        return batch
    }

    private fun getCurrentISODatetime(): String {
        // Minute precision with a literal Z and no seconds, so 14:07:59 UTC formats as
        // yyyy-MM-ddT14:07Z.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault())
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(Date())
    }

    // Auctions run at the same time on the IO dispatcher, so the list is used under this lock.
    @Synchronized
    fun addBatch(type: BatchType, containerId: String, data: Any? = null) {
        // For containerId abc the key becomes abc@android; the same key goes into the new batch
        // and the request.
        val writeKey = "$containerId@android"
        val batch = createBatch(type, writeKey, data)
        batches.add(batch)
        // Copy taken before serializing, so removal on success touches only these batches and not
        // ones added later.
        val sent = batches.toList()
        val strJson = gson.toJson(BatchRequest(writeKey, batches, getCurrentISODatetime()))
        // Byte length of the UTF-8 JSON, compared against 512 * 1000 = 512000 bytes.
        val size = strJson.toByteArray().size
        if (size >= MAX_BATCH_PACKAGE_SIZE) {
            // The pending timer would send an older copy of these batches.
            timer?.cancel()
            // Sends on the caller's thread while this lock is still held, so other adds wait for
            // the whole network round trip.
            sendBatches(strJson, sent)
        } else {
            timer?.cancel()

            // A daemon timer, so a pending send does not keep the process alive; the task keeps
            // the strJson and sent snapshot from this call.
            timer = Timer("SendBatches", true)
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    sendBatches(strJson, sent)
                    // Cancels this task after its first run, so the 60 second period never
                    // repeats. The payload goes out once, 5 seconds after the last add.
                    cancel()
                }
            }, 5 * 1000, 60 * 1000)
        }
    }

    private fun sendBatches(jsonString: String, sent: List<Batch>) {
        var httpResponse: ApiResponse<String?>
        // Fixed endpoint; the whole batch list goes out in one POST.
        val uriString = "https://tags.vallavik.io/v1/b"
        val uri: Uri = UriUtils.buildUri(uriString)
        val httpRequestHeaders: HashMap<String, String> = HashMap()
        httpRequestHeaders["Accept-Encoding"] = "gzip, deflate"

        Log.d(Client.TAG, jsonString)
        val postData = jsonString.toByteArray()
        var urlConnection: HttpsURLConnection? = null
        try {
            urlConnection = client.openConnectionWithJson(uri, postData.size, Client.HttpMethod.POST)
            client.setRequestHeaders(urlConnection, httpRequestHeaders)

            urlConnection.connect()

            val os: OutputStream = urlConnection.outputStream
            os.write(postData)
            os.flush()

            // An IOException up to this point is caught by the outer catch as NETWORK_ERROR; other
            // exceptions leave sendBatches once the connection is closed.
            val responseCode: Int = urlConnection.responseCode

            // Exceptions while a response body is read land here: an IOException becomes
            // NETWORK_ERROR with a parse error code, anything else INTERNAL_ERROR.
            httpResponse = try {
                Log.d(Client.TAG, "Response Code $responseCode for ${urlConnection.url.path}")
                when {
                    // A 400 is reported as an internal error, with the server's body text added to
                    // the message.
                    responseCode == HttpsURLConnection.HTTP_BAD_REQUEST -> {
                        ApiResponse.createAsError(ApiResponseCode.INTERNAL_ERROR,
                                ApiError.createWithHttpResponseCode(
                                        responseCode,
                                        "Bad Request " + InputStreamReader(
                                                client.getInputStreamFrom(urlConnection)).readText()
                                ))
                    }
                    responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
                        ApiResponse.createAsError(ApiResponseCode.SERVER_ERROR,
                                ApiError.createWithHttpResponseCode(
                                        responseCode,
                                        "Server Internal Error"
                                ))
                    }
                    // A 204 counts as a server error here.
                    responseCode == HttpsURLConnection.HTTP_NO_CONTENT -> {
                        ApiResponse.createAsError(ApiResponseCode.SERVER_ERROR,
                                ApiError.createWithHttpResponseCode(
                                        responseCode,
                                        "No Content"
                                ))
                    }
                    // A redirect that was not followed, or any other client or server error.
                    responseCode >= HttpsURLConnection.HTTP_MULT_CHOICE -> {
                        ApiResponse.createAsError(ApiResponseCode.SERVER_ERROR,
                                ApiError.createWithHttpResponseCode(responseCode, "HTTP $responseCode"))
                    }
                    else -> {
                        ApiResponse.createAsSuccess(
                            InputStreamReader(client.getInputStreamFrom(urlConnection)).readText()
                        )
                    }
                }
            } catch (e: Exception) {
                if (e is IOException) {
                    ApiResponse.createAsError(ApiResponseCode.NETWORK_ERROR,
                            ApiError(e, ApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR)
                    )
                } else {
                    ApiResponse.createAsError(ApiResponseCode.INTERNAL_ERROR,
                            ApiError("Internal Server Error")
                    )
                }
            }
        } catch (e: IOException) {
            httpResponse = ApiResponse.createAsError(ApiResponseCode.NETWORK_ERROR, ApiError(e))
        } finally {
            urlConnection?.disconnect()
        }

        // A successful read always gives non-null text, so a success logs its body; error
        // responses hold null and log nothing.
        httpResponse.getResponseData()
                ?.run { Log.d(TAG, "Send Batch result: $this") }
        // Only batches the server took leave the list; a failed send keeps them for the next one.
        if (httpResponse.isSuccess) synchronized(this) { batches.removeAll(sent) }
    }

    companion object {
        private val TAG: String? = BatchController::class.simpleName
        private const val MAX_BATCH_PACKAGE_SIZE: Int = 512 * 1000 // 500KB
    }
}
