package core

import android.content.Context
import io.vallavik.sdk.Analytics
import io.vallavik.sdk.internal.BatchPayloadWriter
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.Logger
import io.vallavik.sdk.internal.Payload
import io.vallavik.sdk.internal.PayloadQueue
import io.vallavik.sdk.internal.QueueFile
import io.vallavik.sdk.internal.UriUtils
import io.vallavik.sdk.internal.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The default destination ("vallavik.io"): stores each payload in a queue on disk (in memory when
 * the queue file cannot be opened) and uploads the queue as one batch to the configuration's batch
 * endpoint when it holds Utils.DEFAULT_FLUSH_QUEUE_SIZE payloads and on flush. Payloads leave the
 * queue only once the server has taken them. The queue and the uploads live on one thread of their
 * own, so a caller never waits for the disk or the network.
 */
internal class VallavikIntegration : Integration<Client>() {
    override val key = "vallavik.io"

    private val executor: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, Utils.THREAD_PREFIX + "Dispatcher")
    }
    private val logger = Logger.with(Logger.LogLevel.DEBUG)
    private lateinit var client: Client
    private lateinit var writeKey: String
    private lateinit var endpoint: String
    private var queue: PayloadQueue? = null

    override fun initialize(analytics: Analytics) {
        executor.execute {
            queue?.close()
            client = Client.getInstance(analytics.context)
            writeKey = analytics.writeKey
            endpoint = analytics.batchEndpoint
            queue = try {
                val folder = analytics.context.getDir(QUEUE_DIRECTORY, Context.MODE_PRIVATE)
                PayloadQueue.Companion.PersistenceQueue(QueueFile(File(folder, analytics.tag)))
            } catch (e: IOException) {
                logger.error(e, "Could not open the queue file, payloads stay in memory")
                PayloadQueue.Companion.MemoryQueue()
            }
        }
    }

    override fun enqueue(payload: Payload) {
        val bytes = Utils.toJsonObject(payload).toString().toByteArray()
        executor.execute {
            val queue = queue ?: return@execute
            try {
                queue.add(bytes)
            } catch (e: IOException) {
                logger.error(e, "Could not queue payload")
                return@execute
            }
            if (queue.size() >= Utils.DEFAULT_FLUSH_QUEUE_SIZE) {
                upload(queue)
            }
        }
    }

    override fun flush() {
        executor.execute {
            queue?.takeIf { it.size() > 0 }?.let { upload(it) }
        }
    }

    private fun upload(queue: PayloadQueue) {
        try {
            var count = 0
            val body = ByteArrayOutputStream()
            BatchPayloadWriter(writeKey, body).use { writer ->
                writer.beginObject().beginBatchArray()
                queue.forEach(object : PayloadQueue.ElementVisitor {
                    override fun read(inputStream: InputStream, length: Int): Boolean {
                        writer.emitPayloadObject(inputStream.readBytes().toString(Charsets.UTF_8))
                        count++
                        return true
                    }
                })
                writer.endBatchArray().endObject()
            }
            val response = client.postWithJson<String>(UriUtils.buildUri(endpoint), emptyMap(), body.toString(Charsets.UTF_8.name()))
            if (response.isSuccess) {
                queue.remove(count)
            } else {
                logger.debug("Upload failed, %d payloads stay queued: %s", count, response.errorData.message)
            }
        } catch (e: IOException) {
            logger.error(e, "Upload failed, the payloads stay queued")
        }
    }

    companion object {
        private const val QUEUE_DIRECTORY = "vallavik-disk-queue"
    }
}
