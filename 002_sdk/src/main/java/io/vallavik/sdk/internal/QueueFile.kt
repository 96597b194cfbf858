package io.vallavik.sdk.internal

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * File-backed FIFO queue of byte arrays that survives a process restart.
 *
 * File layout, all ints big-endian:
 * ```
 * [4 magic bytes][int element count]   header
 * [int length][length bytes]           element, repeated count times, oldest first
 * ```
 * The count in the header is the commit point: [add] writes the element after the last one and
 * only then updates the count, and [remove] writes the remaining elements to a temporary file that
 * then replaces the queue file. So a crash at any point leaves either the old or the new queue.
 *
 * Opening a file that is missing or empty starts an empty queue. Opening a file that is not a
 * valid queue (wrong magic, bad count or element lengths, truncated elements) throws IOException.
 * Methods are synchronized, so one instance can be shared between threads; the file must not be
 * opened by two instances at once.
 */
class QueueFile @Throws(IOException::class) constructor(file: File) : Closeable {
    private val file: File = file.absoluteFile

    private var raf: RandomAccessFile

    /** Number of elements, as stored in the header. */
    private var elementCount: Int = 0

    /** Offset just past the last element; where the next element is written. */
    private var endOffset: Long = HEADER_LENGTH.toLong()

    init {
        if (!this.file.exists() || this.file.length() == 0L) {
            // A new queue is written completely before it gets the final name, so the file is
            // never seen without a header.
            writeEmptyFile(this.file)
        }
        raf = RandomAccessFile(this.file, "rwd")
        try {
            readAndValidate()
        } catch (e: IOException) {
            raf.close()
            throw e
        }
    }

    /**
     * Number of elements in the queue.
     */
    @Synchronized
    fun size(): Int {
        return elementCount
    }

    /**
     * Appends an element after the newest one.
     */
    @Synchronized
    @Throws(IOException::class)
    fun add(data: ByteArray) {
        val record = ByteArray(LENGTH_SIZE + data.size)
        writeInt(record, 0, data.size)
        System.arraycopy(data, 0, record, LENGTH_SIZE, data.size)

        raf.seek(endOffset)
        raf.write(record)
        // Only after the element is on disk does the count include it.
        writeCount(elementCount + 1)
        elementCount += 1
        endOffset += record.size
    }

    /**
     * Removes the n oldest elements. n of zero does nothing.
     *
     * @throws ArrayIndexOutOfBoundsException when n is larger than the size
     * @throws IllegalArgumentException when n is negative
     */
    @Synchronized
    @Throws(IOException::class)
    fun remove(n: Int) {
        require(n >= 0) { "Cannot remove a negative number of elements: $n" }
        if (n > elementCount) {
            throw ArrayIndexOutOfBoundsException(
                "Cannot remove $n elements from a queue of $elementCount"
            )
        }
        if (n == 0) {
            return
        }
        if (n == elementCount) {
            // Count first, so a crash before the truncation still reads as an empty queue; the
            // bytes left after the header are dropped on the next open.
            writeCount(0)
            raf.setLength(HEADER_LENGTH.toLong())
            elementCount = 0
            endOffset = HEADER_LENGTH.toLong()
            return
        }

        // Skip the n oldest elements to find where the kept ones start.
        var offset = HEADER_LENGTH.toLong()
        for (i in 0 until n) {
            offset += LENGTH_SIZE.toLong() + readIntAt(offset)
        }

        val tempFile = File(file.parentFile, file.name + TEMP_SUFFIX)
        try {
            FileOutputStream(tempFile).use { out ->
                out.write(newHeader(elementCount - n))
                val buffer = ByteArray(COPY_BUFFER_SIZE)
                raf.seek(offset)
                var remaining = endOffset - offset
                while (remaining > 0) {
                    val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    if (read < 0) {
                        throw IOException("Unexpected end of queue file $file")
                    }
                    out.write(buffer, 0, read)
                    remaining -= read
                }
                out.fd.sync()
            }
        } catch (e: IOException) {
            // The queue file is untouched; only the partial copy is dropped.
            tempFile.delete()
            throw e
        }

        raf.close()
        val renamed = tempFile.renameTo(file)
        // Reopen either way: after a failed rename the original file is still intact.
        raf = RandomAccessFile(file, "rwd")
        if (!renamed) {
            tempFile.delete()
            throw IOException("Could not replace $file")
        }
        val removedBytes = offset - HEADER_LENGTH
        elementCount -= n
        endOffset -= removedBytes
    }

    /**
     * Visits elements from the oldest, passing a stream over each element and its length. Stops
     * when the visitor returns false.
     */
    @Synchronized
    @Throws(IOException::class)
    fun forEach(visitor: PayloadQueue.ElementVisitor) {
        // Count is read once, so elements added by the visitor are not visited.
        val count = elementCount
        var offset = HEADER_LENGTH.toLong()
        for (i in 0 until count) {
            val length = readIntAt(offset)
            val data = ByteArray(length)
            raf.readFully(data)
            offset += LENGTH_SIZE.toLong() + length
            if (!visitor.read(ByteArrayInputStream(data), length)) {
                break
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun close() {
        raf.close()
    }

    /**
     * Checks the header and every element length, then sets the count and end offset. Bytes after
     * the last element (left by a crash during [add] or [remove]) are truncated.
     */
    @Throws(IOException::class)
    private fun readAndValidate() {
        val fileLength = raf.length()
        if (fileLength < HEADER_LENGTH) {
            throw IOException("Queue file $file is too short: $fileLength bytes")
        }
        val header = ByteArray(HEADER_LENGTH)
        raf.seek(0)
        raf.readFully(header)
        for (i in MAGIC.indices) {
            if (header[i] != MAGIC[i]) {
                throw IOException("Queue file $file has a wrong header")
            }
        }
        val count = readInt(header, MAGIC.size)
        if (count < 0) {
            throw IOException("Queue file $file has a negative element count: $count")
        }

        var offset = HEADER_LENGTH.toLong()
        for (i in 0 until count) {
            if (offset + LENGTH_SIZE > fileLength) {
                throw IOException("Queue file $file is truncated at element $i")
            }
            val length = readIntAt(offset)
            if (length < 0 || offset + LENGTH_SIZE + length > fileLength) {
                throw IOException("Queue file $file has a corrupt length $length at element $i")
            }
            offset += LENGTH_SIZE.toLong() + length
        }
        if (offset < fileLength) {
            raf.setLength(offset)
        }
        elementCount = count
        endOffset = offset
    }

    @Throws(IOException::class)
    private fun readIntAt(offset: Long): Int {
        val bytes = ByteArray(LENGTH_SIZE)
        raf.seek(offset)
        raf.readFully(bytes)
        return readInt(bytes, 0)
    }

    @Throws(IOException::class)
    private fun writeCount(count: Int) {
        val bytes = ByteArray(LENGTH_SIZE)
        writeInt(bytes, 0, count)
        raf.seek(MAGIC.size.toLong())
        // One write call, so the count changes in a single write.
        raf.write(bytes)
    }

    companion object {
        /** "VQF1" */
        private val MAGIC = byteArrayOf(0x56, 0x51, 0x46, 0x31)
        private const val LENGTH_SIZE = 4
        private const val HEADER_LENGTH = 8
        private const val COPY_BUFFER_SIZE = 8192
        private const val TEMP_SUFFIX = ".tmp"

        private fun newHeader(count: Int): ByteArray {
            val header = ByteArray(HEADER_LENGTH)
            System.arraycopy(MAGIC, 0, header, 0, MAGIC.size)
            writeInt(header, MAGIC.size, count)
            return header
        }

        /**
         * Writes an empty queue to a temporary file, then renames it to [target].
         */
        @Throws(IOException::class)
        private fun writeEmptyFile(target: File) {
            val parent = target.parentFile
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory) {
                throw IOException("Could not create directory $parent")
            }
            val tempFile = File(parent, target.name + TEMP_SUFFIX)
            try {
                FileOutputStream(tempFile).use { out ->
                    out.write(newHeader(0))
                    out.fd.sync()
                }
                if (!tempFile.renameTo(target)) {
                    throw IOException("Could not create $target")
                }
            } catch (e: IOException) {
                tempFile.delete()
                throw e
            }
        }

        private fun writeInt(buffer: ByteArray, offset: Int, value: Int) {
            buffer[offset] = (value ushr 24).toByte()
            buffer[offset + 1] = (value ushr 16).toByte()
            buffer[offset + 2] = (value ushr 8).toByte()
            buffer[offset + 3] = value.toByte()
        }

        private fun readInt(buffer: ByteArray, offset: Int): Int {
            return ((buffer[offset].toInt() and 0xFF) shl 24) or
                    ((buffer[offset + 1].toInt() and 0xFF) shl 16) or
                    ((buffer[offset + 2].toInt() and 0xFF) shl 8) or
                    (buffer[offset + 3].toInt() and 0xFF)
        }
    }
}
