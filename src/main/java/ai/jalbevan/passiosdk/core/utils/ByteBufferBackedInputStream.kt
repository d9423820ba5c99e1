/*
 * Exposes a ByteBuffer as an InputStream that reads from the buffer's current position, so each
 * read moves the buffer itself forward.
 */
package ai.jalbevan.passiosdk.core.utils

import java.io.InputStream
import java.nio.ByteBuffer

class ByteBufferBackedInputStream(private val buffer: ByteBuffer) : InputStream() {

    override fun read(): Int {
        if (!buffer.hasRemaining()) {
            return -1
        }
        // Unsigned value 0..255, so that -1 only ever means end of stream
        return buffer.get().toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (!buffer.hasRemaining()) {
            return -1
        }

        // Reads at most what remains, so asking for 100 bytes with 30 left copies 30 and returns
        // 30.
        val byteToRead = len.coerceAtMost(buffer.remaining())
        buffer.get(b, off, byteToRead)
        return byteToRead
    }
}
