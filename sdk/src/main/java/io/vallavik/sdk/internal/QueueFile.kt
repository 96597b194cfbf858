package io.vallavik.sdk.internal

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * A queue of byte arrays in a file, so that it outlives the process: "VQF1" and the number of
 * elements, then each element as its length and its bytes, oldest first. An element is written
 * before the count that includes it, and a removal writes the kept elements to a new file that
 * replaces the old one, so the file always holds a whole queue. A file that is no such queue
 * cannot be opened (IOException).
 */
class QueueFile @Throws(IOException::class) constructor(private val file: File) : Closeable {

    private var raf: RandomAccessFile
    private var count = 0
    private var end = HEADER_LENGTH

    init {
        if (!file.exists() || file.length() == 0L) {
            write(file, emptyList())
        }
        raf = RandomAccessFile(file, "rwd")
        try {
            validate()
        } catch (e: IOException) {
            raf.close()
            throw e
        }
    }

    @Synchronized
    fun size(): Int = count

    @Synchronized
    @Throws(IOException::class)
    fun add(data: ByteArray) {
        raf.seek(end)
        raf.write(ByteBuffer.allocate(Int.SIZE_BYTES + data.size).putInt(data.size).put(data).array())
        end = raf.filePointer
        raf.seek(MAGIC.size.toLong())
        raf.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(count + 1).array())
        count++
    }

    /**
     * Removes the n oldest elements; more than the queue holds throws
     * ArrayIndexOutOfBoundsException.
     */
    @Synchronized
    @Throws(IOException::class)
    fun remove(n: Int) {
        if (n > count) throw ArrayIndexOutOfBoundsException("Cannot remove $n of $count elements")
        if (n <= 0) return
        val kept = elements().drop(n)
        raf.close()
        write(file, kept)
        raf = RandomAccessFile(file, "rwd")
        count = kept.size
        end = raf.length()
    }

    /**
     * Visits the elements from the oldest until the visitor returns false.
     */
    @Synchronized
    @Throws(IOException::class)
    fun forEach(visitor: PayloadQueue.ElementVisitor) {
        for (element in elements()) {
            if (!visitor.read(ByteArrayInputStream(element), element.size)) break
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun close() = raf.close()

    private fun elements(): List<ByteArray> {
        raf.seek(HEADER_LENGTH)
        return List(count) { ByteArray(raf.readInt()).also { raf.readFully(it) } }
    }

    /**
     * Reads the header and walks the element lengths; a short read throws EOFException.
     */
    private fun validate() {
        val magic = ByteArray(MAGIC.size)
        raf.readFully(magic)
        count = raf.readInt()
        if (!magic.contentEquals(MAGIC) || count < 0) throw IOException("$file is no queue file")
        var offset = HEADER_LENGTH
        repeat(count) {
            raf.seek(offset)
            val size = raf.readInt()
            offset += Int.SIZE_BYTES + size
            if (size < 0 || offset > raf.length()) throw IOException("$file is cut short")
        }
        end = offset
    }

    companion object {
        private val MAGIC = "VQF1".toByteArray()
        private const val HEADER_LENGTH = 8L

        /**
         * Writes a whole queue to a new file, then puts it in place of [target].
         */
        private fun write(target: File, elements: List<ByteArray>) {
            val temp = File(target.path + ".tmp")
            DataOutputStream(FileOutputStream(temp)).use { out ->
                out.write(MAGIC)
                out.writeInt(elements.size)
                elements.forEach {
                    out.writeInt(it.size)
                    out.write(it)
                }
            }
            if (!temp.renameTo(target)) {
                temp.delete()
                throw IOException("Could not write $target")
            }
        }
    }
}
