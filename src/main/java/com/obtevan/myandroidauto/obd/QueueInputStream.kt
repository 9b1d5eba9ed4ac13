package com.obtevan.myandroidauto.obd

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Thread-safe byte queue an adapter fills and the OBD reader drains. */
class QueueInputStream : InputStream() {
    private val queue = LinkedBlockingQueue<Byte>()
    @Volatile var closed = false

    fun push(bytes: ByteArray) { bytes.forEach { queue.put(it) } }

    override fun available(): Int {
        // Once closed and drained, fail so the reader notices the link is gone.
        if (closed && queue.isEmpty()) throw IOException("adapter link closed")
        return queue.size
    }
    /**
     * This single-byte read returns -1 on a 5 s timeout even while open.
     */
    override fun read(): Int = queue.poll(5, TimeUnit.SECONDS)?.toInt()?.and(0xFF) ?: -1
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        // A timeout while still open returns 0 rather than -1, so the caller can retry; -1 comes
        // only after close.
        val first = queue.poll(5, TimeUnit.SECONDS) ?: return if (closed) -1 else 0
        b[off] = first
        var n = 1
        // After the first byte, takes only what is already queued without waiting, so n may be
        // less than len.
        while (n < len) { val x = queue.poll() ?: break; b[off + n] = x; n++ }
        return n
    }
    override fun close() { closed = true }      // a read that times out on the drained queue then reports EOF
}
