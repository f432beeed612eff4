package com.calvetor.np2900w.core

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * One NPL session to the printer, over any byte stream.
 *
 * Reading uses a dedicated reader thread that feeds a queue: a reply is taken with a timeout and simply comes back
 * empty, so a silent printer never hangs the caller. The queue take runs interruptibly on the IO dispatcher, so a
 * cancelled coroutine unblocks it.
 *
 * Close is one-way and idempotent: it closes the owner and the streams, which also unblocks the reader.
 */
class NplConnection(
    private val input: InputStream,
    private val output: OutputStream,
    private val owner: Closeable? = null,
) : Closeable {
    /** Why the reader stopped, once it has (a malformed frame, a reset, or the printer closing the stream). */
    @Volatile
    private var fault: Throwable? = null

    private val queue = LinkedBlockingQueue<Any>() // NplFrame, or the End sentinel
    private val wlock = Any()
    private val closed = AtomicBoolean(false)

    /** When bytes last went out. */
    @Volatile
    var lastSendMs: Long = nowMs()
        private set

    /** When a frame last arrived. */
    @Volatile
    var lastReceiveMs: Long = nowMs()
        private set

    init {
        Thread({ readLoop() }, "npl-reader").apply {
            // Daemon, so a reader blocked on the stream never keeps the process alive.
            isDaemon = true
            start()
        }
    }

    private fun readLoop() {
        try {
            val header = ByteArray(NplSpec.HEADER)
            while (true) {
                readExact(header)
                if (header[0].toInt() != 0x4E || header[1].toInt() != 0x57) {
                    throw NplFormatException("NPL: bad frame magic from the printer")
                }
                // Bytes 4 to 7 hold the payload length, little-endian: bytes 10 27 00 00 give
                // 0x2710 = 10000. Folding into a Long keeps a set top bit from turning the length
                // negative.
                val length =
                    (0 until 4).fold(0L) { acc, i -> acc or ((header[4 + i].toLong() and 0xFF) shl (8 * i)) }
                // The cap bounds the allocation below, so a bad length is rejected before any
                // buffer is made for it.
                if (length > NplSpec.MAX_INCOMING) {
                    throw NplFormatException("NPL: frame of $length bytes from the printer")
                }
                val payload = ByteArray(length.toInt())
                // A zero-length frame has no payload bytes to wait for.
                if (length > 0) readExact(payload)
                lastReceiveMs = nowMs()
                // Byte 2 is the frame type, masked to 0..255; byte 3 is never read.
                queue.put(NplFrame(header[2].toInt() and 0xFF, payload))
            }
        } catch (t: Throwable) {
            // The fault is stored before End is queued, so a taker that sees End also sees the
            // cause.
            fault = t
            queue.put(End)
        }
    }

    private fun readExact(buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException("NPL: the printer closed the session")
            off += n
        }
    }

    /** Send one control frame. Safe to call from any thread. */
    fun send(frame: ByteArray) = send(frame, 0, frame.size)

    /** Send bytes, serialized against control frames. */
    fun send(buf: ByteArray, off: Int, len: Int) {
        // One lock around write and flush keeps frames from concurrent callers from interleaving
        // on the wire.
        synchronized(wlock) {
            try {
                output.write(buf, off, len)
                output.flush()
                lastSendMs = nowMs()
            } catch (e: IOException) {
                throw NplClosedException("NPL: the session to the printer was lost", 0, e)
            }
        }
    }

    /** Unwrap a queue item: a frame passes through (or counts as the printer ending the session); the end sentinel throws. */
    private fun take(item: Any?): NplFrame? {
        when (item) {
            null -> return null
            End -> {
                queue.put(End) // re-post so every later take throws too
                throw NplClosedException("NPL: the session to the printer was lost", 0, fault)
            }
        }
        // Anything past null and End is a frame, since the reader queues nothing else.
        val frame = item as NplFrame
        // An ERR frame: the printer ends the session, optionally with a code and a reason.
        if (frame.type == NplSpec.ERR) {
            val r = frame.reader()
            var code = 0
            var reason = ""
            try {
                code = r.u16()
                reason = r.str()
            } catch (_: NplFormatException) {
                // No parseable token rides along; fall through to the generic message.
            }
            // An empty reason, whether parsed or not, falls back to a message carrying the code, 0
            // when none was parsed.
            if (reason.isEmpty()) reason = "the printer ended the session (code $code)"
            throw NplClosedException(reason, code)
        }
        return frame
    }

    /** The next frame, or null on timeout. Throws NplClosedException when the session has ended under us. */
    suspend fun receive(timeoutMs: Long): NplFrame? =
        take(runInterruptible(Dispatchers.IO) { queue.poll(maxOf(0L, timeoutMs), TimeUnit.MILLISECONDS) })

    /** The next frame that is already in hand, or null. For draining after a write. */
    fun tryReceive(): NplFrame? = take(queue.poll())

    override fun close() {
        // Only the first call closes anything; later calls return at once.
        if (closed.compareAndSet(false, true)) {
            // Each close is tried even when an earlier one throws.
            runCatching { owner?.close() }
            runCatching { input.close() }
            runCatching { output.close() }
        }
    }

    private object End

    companion object {
        /** Connect over TCP with a bounded timeout (the dial runs off the caller's dispatcher). */
        suspend fun tcp(host: String, port: Int, timeoutMs: Int): NplConnection = withContext(Dispatchers.IO) {
            val socket = Net.newSocket()
            // A blocking socket connect does not observe thread interruption, so closing the socket is what breaks a
            // cancelled dial out of connect(). The watcher lives only for the handshake.
            val done = AtomicBoolean(false)
            val watch = launch {
                try {
                    awaitCancellation()
                } finally {
                    // Once the handshake succeeds, done is set, so the final cancel leaves the
                    // live socket open.
                    if (!done.get()) runCatching { socket.close() }
                }
            }
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                // Small control frames go out at once instead of waiting to be batched.
                socket.tcpNoDelay = true
                NplConnection(socket.getInputStream(), socket.getOutputStream(), owner = socket)
                    .also { done.set(true) }
            } catch (e: IOException) {
                // On failure no connection owns the socket, so it is closed here.
                runCatching { socket.close() }
                // A close forced by our own cancellation surfaces as an IOException; the caller must see the
                // cancellation, not a connection error.
                ensureActive()
                throw e
            } finally {
                // Cancelling the watcher runs its finally on every path; done decides whether that
                // closes the socket.
                watch.cancel()
            }
        }
    }
}
