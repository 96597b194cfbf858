/*
 * Defines a queue of byte-array payloads with two backings: one passes every call to a QueueFile,
 * and one keeps the arrays in a LinkedList. Callers add payloads, read them through an
 * ElementVisitor, then drop the ones they have handled with remove(n). In the in-memory backing,
 * add appends at the tail, forEach walks from the head and remove(n) drops from the head. close
 * does nothing unless a backing overrides it, as the file-backed one does.
 */
package io.vallavik.sdk.internal

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.LinkedList

abstract class PayloadQueue : Closeable {
    /**
     * read gets each payload as a stream plus its length in bytes. It returns false to stop the
     * walk early.
     */
    interface ElementVisitor {
        @Throws(IOException::class)
        fun read(inputStream: InputStream, length: Int): Boolean
    }

    abstract fun size(): Int
    @Throws(IOException::class)
    abstract fun remove(n: Int)
    @Throws(IOException::class)
    abstract fun add(data: ByteArray)
    @Throws(IOException::class)
    abstract fun forEach(visitor: ElementVisitor)

    @Throws(IOException::class)
    override fun close() {
    }

    companion object {
        class PersistenceQueue(private val queueFile: QueueFile) : PayloadQueue() {
            override fun size(): Int {
                return this.queueFile.size()
            }

            @Throws(IOException::class)
            override fun remove(n: Int) {
                try {
                    this.queueFile.remove(n)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    throw IOException(e)
                }
            }

            @Throws(IOException::class)
            override fun add(data: ByteArray) {
                this.queueFile.add(data)
            }

            @Throws(IOException::class)
            override fun forEach(visitor: ElementVisitor) {
                this.queueFile.forEach(visitor)
            }

            @Throws(IOException::class)
            override fun close() {
                this.queueFile.close()
            }
        }

        class MemoryQueue internal constructor() : PayloadQueue() {
            var queue: LinkedList<ByteArray> = LinkedList()

            override fun size(): Int {
                return this.queue.size
            }

            @Throws(IOException::class)
            override fun remove(n: Int) {
                // Removes from the head. If n is larger than the current size, LinkedList.remove
                // throws NoSuchElementException once the list is empty.
                for (i in 0 until n) queue.remove()
            }

            @Throws(IOException::class)
            override fun add(data: ByteArray) {
                queue.add(data)
            }

            @Throws(IOException::class)
            override fun forEach(visitor: ElementVisitor) {
                // The size is read once before the loop, and a false from the visitor ends it. For
                // example, with three payloads and a visitor that stops on the second, the third
                // is never read.
                val N: Int = queue.size
                for (i in 0 until N) {
                    val data: ByteArray = queue[i]
                    val shouldContinue: Boolean =
                        visitor.read(ByteArrayInputStream(data), data.size)
                    if (!shouldContinue) {
                        break
                    }
                }
            }
        }
    }
}
