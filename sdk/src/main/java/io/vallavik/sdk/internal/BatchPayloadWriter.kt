/*
 * Streams a batch request as JSON to an OutputStream. The result is an object with writeKey (the
 * given key plus @android), a batch array of already serialized payloads and a sentAt ISO 8601
 * time. Structural tokens go through JsonWriter, while payloads are written raw into the same
 * BufferedWriter. Calls must run beginObject, beginBatchArray, one or more emitPayloadObject,
 * endBatchArray, endObject, then close.
 */
package io.vallavik.sdk.internal

import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.Date

internal class BatchPayloadWriter(private val writeKey: String, stream: OutputStream) : Closeable {

    private val bufferedWriter = BufferedWriter(OutputStreamWriter(stream))
    private val jsonWriter = JsonWriter(bufferedWriter)

    /**
     * True once a payload has been written into the current array, so the next one needs a leading
     * comma.
     */
    private var needsComma: Boolean = false

    @Throws(IOException::class)
    fun beginObject(): BatchPayloadWriter {
        jsonWriter.beginObject()
        jsonWriter.name("writeKey").value("$writeKey@android")
        return this
    }

    @Throws(IOException::class)
    fun beginBatchArray(): BatchPayloadWriter {
        jsonWriter.name("batch").beginArray()
        needsComma = false
        return this
    }

    // Payloads are already serialized JSON, so they are written raw between commas.
    @Throws(IOException::class)
    fun emitPayloadObject(payload: String) {
        if (needsComma) {
            bufferedWriter.write(",")
        } else {
            needsComma = true
        }
        // The JsonWriter does not see these elements; payloads {a} then {b} come out as {a},{b}.
        bufferedWriter.write(payload)
    }

    @Throws(IOException::class)
    fun endBatchArray(): BatchPayloadWriter {
        // Fails before the closing bracket is written when no payload was emitted.
        if (!needsComma) throw IOException("At least one payload must be provided.")
        jsonWriter.endArray()
        return this
    }

    @Throws(IOException::class)
    fun endObject(): BatchPayloadWriter {
        jsonWriter.name("sentAt").value(Utils.toISO8601String(Date())).endObject()
        return this
    }

    override fun close() {
        // Closing the JsonWriter also closes the buffered writer and the underlying stream.
        jsonWriter.close()
    }
}
