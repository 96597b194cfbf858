/*
 * Queues ad bid events as serialized JSON and uploads them over HTTPS in gzipped batches, all on
 * one background thread. start opens a disk-backed queue, or a memory queue if that fails, and
 * starts the thread. enqueue builds a payload on the caller's thread and posts it to the handler,
 * which serializes and stores it. performEnqueue then either flushes at once or schedules one
 * delayed flush. uploadPayloads streams stored elements into a single JSON array through
 * PayloadWriter, removes what was sent according to the parsed response, and repeats while
 * elements remain.
 */
package dispatch

import analytics.AnalyticsContext
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import integrations.BasePayload
import integrations.TrackPayload
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.models.bid.BidBatchType
import io.vallavik.sdk.extension.isTelevision
import network.ApiError
import network.ConnectionManager
import network.ErrorType
import network.ServiceResult
import queue.FileObjectQueue
import queue.InMemoryPayloadQueue
import queue.JsonWriter
import queue.PayloadQueue
import queue.QueueFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

/**
 * The constructor is internal; the companion hands ::BatchDispatcher to SingletonHolder as the way
 * instances are made.
 */
class BatchDispatcher internal constructor(private val context: Context) {
    /**
     * Assigned only in start, after the thread runs, so calling enqueue before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var handler: MessageHandler
    /**
     * A Thread can be started once only, which is why start returns early when isAlive is true.
     */
    private val batchControllerThread = HandlerThread(
        BATCH_CONTROLLER_THREAD_NAME,
        Process.THREAD_PRIORITY_BACKGROUND
    )

    private lateinit var writeKey: String
    private lateinit var endpoint: String
    private lateinit var analyticsContext: AnalyticsContext
    private lateinit var payloadQueue: PayloadQueue
    /**
     * Serializes the size check and removal in performEnqueue with uploads in uploadPayloads.
     */
    private val lock = Any()
    private val httpClient = ConnectionManager.getInstance(context)
    private val propertyParser = EventPropertiesParser


    fun start(
        writeKey: String,
        endpoint: String,
        analyticsContext: AnalyticsContext
    ) {
        // These fields are overwritten on every call, even when the thread already runs. A later
        // start therefore changes the key and endpoint for later uploads but keeps the queue
        // opened under the first key's file name.
        this.writeKey = writeKey
        this.endpoint = endpoint
        this.analyticsContext = analyticsContext

        // The thread is already running, with its queue
        if (batchControllerThread.isAlive) {
            return
        }

        // If the disk queue cannot be opened, payloads go to an in-memory queue instead.
        payloadQueue = try {
            val folder =
                context.getDir(
                    QUEUE_DIRECTORY,
                    Context.MODE_PRIVATE
                )
            // The file name joins writeKey with "-adnetwork", so each key gets its own file in the
            // private directory.
            FileObjectQueue(openQueueFile(folder, "$writeKey-adnetwork"))
        } catch (e: IOException) {
            InMemoryPayloadQueue()
        }

        batchControllerThread.start()
        // getLooper waits until the thread has prepared its looper, so the handler is bound to the
        // batch thread.
        val looper = batchControllerThread.looper
        handler = MessageHandler(looper, this)

    }

    /**
     * Requires start first, since handler is lateinit. Serialization and queue writes happen on
     * the batch thread, not the caller's.
     */
    fun enqueue(type: BidBatchType, anonymousId: String, adData: String) {
        val payload = TrackPayload.Builder().apply {
            this.anonymousId = anonymousId
            messageId = UUID.randomUUID().toString()
            context = analyticsContext
            event = type.lowercase()
            properties = propertyParser.parse(adData)
        }.build()

        // The payload rides in msg.obj; MessageHandler casts it back to BasePayload.
        handler.sendMessage(handler.obtainMessage(MSG_ENQUEUE, payload))
    }

    private fun performEnqueue(payload: BasePayload) {
        // If the queue is full, remove one element to make room.
        if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
            synchronized(lock) {
                // Checked again under the lock. If removing one element fails, the new payload is
                // dropped and nothing is written.
                if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
                    try {
                        payloadQueue.remove(1)
                    } catch (e: IOException) {
                        return
                    }
                }
            }
        }
        try {
            // The userId key is stripped before serialization, so it is neither stored nor sent.
            payload.remove("userId")

            val buffer = ByteArrayOutputStream()

            val writer = OutputStreamWriter(buffer)
            propertyParser.write(payload, writer)

            val bufferByteArray = buffer.toByteArray()

            // Accepts 1 to 32000 bytes. For example, a 32001-byte result throws, is logged below
            // and is not queued.
            if (bufferByteArray.isNotEmpty() && bufferByteArray.size <= PAYLOAD_BUFFER_SIZE_LIMIT) {
                payloadQueue.add(bufferByteArray)
            } else {
                throw IOException("Could not serialize payload $payload")
            }
        } catch (e: IOException) {
            Vallavik.error(
                e,
                "performEnqueue error"
            )
            return
        }

        Vallavik.debug("${payloadQueue.size()} elements in the queue. $BATCH_THRESHOLD")
        // The 20th queued element triggers an upload right away. Smaller queues wait for the flush
        // message that the first of their elements schedules.
        if (payloadQueue.size() >= BATCH_THRESHOLD) {
            flushIfNotEmpty()
        } else if (!handler.hasMessages(MSG_FLUSH)) {
            handler.sendEmptyMessageDelayed(MSG_FLUSH, FLUSH_INTERVAL_MILLIS)
        }
    }

    private fun flushIfNotEmpty() {
        // Returns early on an empty queue, so a delayed flush that fires after an immediate upload
        // does nothing.
        if (payloadQueue.size() <= 0) {
            return
        }


        synchronized(lock) {
            uploadPayloads()
        }
    }


    private fun uploadPayloads() {
        var connection: HttpsURLConnection? = null
        try {
            val url = UriParser.parse(endpoint)
            connection = httpClient.open(url)
            connection.setRequestProperty("Authorization", "$writeKey@android")
            connection.setRequestProperty("Content-Encoding", "gzip")

            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // known length.
            connection.setChunkedStreamingMode(0)
            connection.setDoOutput(true) // also sets method to POST
            connection.connect()


            // Compresses the body to match the Content-Encoding header set above.
            val gzippedOutputStream = GZIPOutputStream(connection.outputStream)

            val isTelevision = context.isTelevision()

            // The Authorization header above always ends in @android; only this string passed to
            // JsonWriter varies for television devices.
            val header = if (isTelevision) "${writeKey}@androidtv"
            else  "${writeKey}@android"

            val writer = JsonWriter(header, gzippedOutputStream)
                .name("adNetwork")
                .beginArray()
            val payloadWriter =
                PayloadWriter(
                    writer
                )
            // PayloadWriter returns false once the byte budget would be exceeded, and its
            // payloadCount records how many elements were actually written.
            payloadQueue.readElements(payloadWriter)
            writer.endArray().endObject()

            // The body must be complete before responseCode is requested below.
            writer.close()

            val payloadCount = payloadWriter.payloadCount

            val responseCode = connection.responseCode

            val result = readResult(
                connection,
                responseCode
            )


            when {
                result.isSuccess() -> {
                    // Removes exactly as many elements as were written into this request.
                    payloadQueue.remove(payloadCount)

                    // Uploads again when the byte limit left elements behind. For example, 1000
                    // queued but 300 sent leaves 700 for the next pass. synchronized is reentrant,
                    // so the nested lock does not block.
                    if (payloadQueue.size() > 0) {
                        synchronized(lock) {
                            uploadPayloads()
                        }
                    }
                }

                // Only the first matching branch runs. On failure or unavailability the elements
                // stay queued for the next flush.
                result.isFailure() -> Vallavik.debug("Error while uploading payloads.")

                result.isServerUnavailable() -> Vallavik.debug("Server is temporarily unavailable.")

                result.isDiscardable() -> payloadQueue.remove(payloadCount)
            }

        } catch (e: IOException) {
            // Any IOException while connecting, writing or removing leaves the queue as it was.
            Vallavik.debug("Error while uploading payloads. $e")
        } finally {
            connection?.disconnect()
        }
    }

    private fun readResult(
        connection: HttpsURLConnection,
        responseCode: Int
    ): ServiceResult {
        // Turns the response body into a ServiceResult. An IOException maps to NETWORK_ERROR and
        // any other exception maps to INTERNAL_ERROR.
        return try {
            val inputStream = httpClient.readResponse(connection)
            val httpResponse = InputStreamReader(inputStream).readText()
            parseResponse(
                responseCode,
                httpResponse
            )
        } catch (e: Exception) {
            Vallavik.error(
                e,
                "getServiceResponse error"
            )
            if (e is IOException) {
                ServiceResult.failure(
                    ErrorType.NETWORK_ERROR,
                    ApiError(e)
                )
            } else {
                ServiceResult.failure(
                    ErrorType.INTERNAL_ERROR,
                    ApiError("Internal Server Error")
                )
            }
        }
    }

    /**
     * 400 maps to INTERNAL_ERROR with the body, and 500 and 204 map to SERVER_ERROR. Every other
     * code, such as 404 or 503, counts as success with the body.
     */
    private fun parseResponse(
        responseCode: Int,
        body: String
    ) = when (responseCode) {
        HttpsURLConnection.HTTP_BAD_REQUEST -> ServiceResult.failure(
            ErrorType.INTERNAL_ERROR,
            ApiError.create(
                responseCode,
                body
            )
        )
        HttpsURLConnection.HTTP_INTERNAL_ERROR -> ServiceResult.failure(
            ErrorType.SERVER_ERROR,
            ApiError.create(
                responseCode,
                "Server Internal Error"
            )
        )
        HttpsURLConnection.HTTP_NO_CONTENT -> ServiceResult.failure(
            ErrorType.SERVER_ERROR,
            ApiError.create(
                responseCode,
                "No Content"
            )
        )
        else -> ServiceResult.success(body)
    }

    /**
     * Writes stored elements into the open JSON array until their combined size would pass
     * MAX_BATCH_SIZE.
     */
    private class PayloadWriter constructor(private val writer: JsonWriter) :
        PayloadQueue.ElementReader {
        var payloadCount = 0
            private set
        private var totalBytes = 0

        override fun read(inputStream: InputStream, length: Int): Boolean {
            // A negative length is rejected without writing anything.
            if (length < 0) return false

            val newTotalBytes = totalBytes + length

            // For example, with totalBytes at 470000 a 6000-byte element gives 476000, which is
            // over 475000. It returns false and the element stays queued.
            if (newTotalBytes > MAX_BATCH_SIZE) return false

            totalBytes = newTotalBytes
            val buffer = ByteArray(length)
            inputStream.read(
                buffer,
                0,
                length
            )
            // Trimming drops whitespace around the stored JSON before it is joined into the array.
            val payload = String(buffer, Charsets.UTF_8).trim()

            // The writer's hasEntries flag puts a comma before every element except the first.
            if (writer.hasEntries) {
                writer.out.write(",")
            } else {
                writer.hasEntries = true
            }
            writer.out.write(payload)
            payloadCount++
            return true
        }
    }

    private class MessageHandler(looper: Looper, private  val batchController: BatchDispatcher) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Any other message code throws AssertionError on the batch thread.
            when (msg.what) {
                MSG_ENQUEUE -> enqueueFromMessage(
                    batchController,
                    msg.obj as BasePayload
                )
                MSG_FLUSH -> flushOnMessage(batchController)
                else -> throw AssertionError("Unknown dispatcher message " + msg.what)
            }
        }

    }

    companion object DispatcherFactory :
        SingletonHolder<BatchDispatcher, Context>(
            ::BatchDispatcher
        ) {
        private const val BATCH_CONTROLLER_THREAD_NAME = "Vallavik-BatchDispatcher"
        private const val QUEUE_DIRECTORY = "vallavik-disk-queue"
        private const val MSG_FLUSH = 1
        private const val MSG_ENQUEUE = 2
        /**
         * A count of elements, whereas the two byte limits below apply to a single payload and to
         * a whole upload.
         */
        private const val MAX_QUEUE_SIZE = 1000
        private const val PAYLOAD_BUFFER_SIZE_LIMIT = 32000
        private const val BATCH_THRESHOLD = 20
        private const val FLUSH_INTERVAL_MILLIS = 30_000L
        private const val MAX_BATCH_SIZE = 475000

        private fun enqueueFromMessage(
            controller: BatchDispatcher,
            message: BasePayload
        ) {
            controller.performEnqueue(message)
        }

        private fun flushOnMessage(controller: BatchDispatcher) {
            controller.flushIfNotEmpty()
        }

        /**
         * Prepares the on-disk location for storing queued payloads.
         */
        @Throws(IOException::class)
        private fun openQueueFile(
            folder: File,
            name: String
        ): QueueFile {
            DirectoryUtils.ensureDirectory(folder)
            val legacyFile: File = File(
                folder,
                name
            )

            // An unreadable file is deleted and recreated. If deletion fails, the IOException
            // makes start fall back to memory.
            try {
                // Opens an existing file or creates a new one.
                return QueueFile(legacyFile)
            } catch (ignored: IOException) {
                // The file could not be opened; delete it and create a new one.
                if (!legacyFile.delete()) {
                    throw IOException("Could not create queue file $name in $folder")
                }
                // If this second attempt throws, the IOException reaches start, which falls back
                // to the memory queue.
                return QueueFile(legacyFile)
            }
        }
    }
}
