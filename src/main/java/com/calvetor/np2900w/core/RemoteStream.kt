package com.calvetor.np2900w.core

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom

/**
 * A byte stream to the printer carried through a relay.
 *
 * A Noise handshake runs first, with this side as the initiator: the first message
 * carries the phone's kind, its name and the invite, if there is one. After that,
 * everything written to [output] is sealed and sent in messages of at most [CHUNK]
 * bytes, and everything read from [input] is opened from the messages that arrive.
 *
 * [closeCode] holds the close code of the channel once the other end has closed it.
 */
class RemoteStream private constructor(
    private val pipe: WsPipe,
    private val tx: Noise.Cipher,
    private val rx: Noise.Cipher,
) : Closeable {

    /**
     * The close code the channel was closed with, once a close has been read;
     * null before that.
     */
    @Volatile
    var closeCode: Int? = null
        private set

    /**
     * Reads the opened contents of the incoming messages as one continuous run of bytes.
     * Ends when the channel is closed.
     */
    val input: InputStream = object : InputStream() {
        private var pending = ByteArray(0)
        private var at = 0

        /** Loads the next message if the one in hand is used up. False when the channel is gone. */
        private fun fill(): Boolean {
            while (at >= pending.size) {
                // A null from take only means nothing came yet, so the wait simply repeats;
                // reading ends only on a close.
                val event = pipe.take(Long.MAX_VALUE / 4) ?: continue
                when (event) {
                    // A close ends the stream; its code is kept for the caller.
                    is WsEvent.Closed -> {
                        closeCode = event.code
                        return false
                    }
                    is WsEvent.Message -> {
                        // An empty message opens to zero bytes, so the loop goes on to the next
                        // message instead of returning nothing.
                        pending = rx.open(event.bytes)
                            ?: throw IOException("A message on the channel did not open (forged or out of order)")
                        at = 0
                    }
                }
            }
            return true
        }

        override fun read(): Int {
            if (!fill()) return -1
            // Masking keeps bytes in 0..255, so -1 stays reserved for end of stream.
            return pending[at++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length read returns at once without waiting for a message.
            if (len == 0) return 0
            if (!fill()) return -1
            // Returns no more than what is left of the current message and never waits to fill the
            // whole request.
            val n = minOf(len, pending.size - at)
            System.arraycopy(pending, at, b, off, n)
            at += n
            return n
        }

        override fun close() = this@RemoteStream.close()
    }

    /**
     * Buffers the writes; each flush seals them in pieces of at most [CHUNK] bytes and
     * sends one message per piece, waiting while the pipe's backlog is too large.
     */
    val output: OutputStream = object : OutputStream() {
        private val w = ByteArrayOutputStream()
        override fun write(b: Int) { w.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) { w.write(b, off, len) }
        override fun flush() {
            if (w.size() == 0) return
            val all = w.toByteArray()
            // The buffer is emptied before sending, so if a send fails those bytes are not kept
            // for another try.
            w.reset()
            var i = 0
            while (i < all.size) {
                // For 150000 buffered bytes this sends 65519, 65519 and 18962 bytes in three
                // messages.
                val n = minOf(CHUNK, all.size - i)
                // Every seal moves tx forward, so the pieces have to go out in the order they were
                // sealed.
                val msg = tx.seal(all, i, n)
                waitRoom()
                if (!pipe.send(msg)) throw IOException("The channel to the printer was lost")
                i += n
            }
        }
        // Closing the output closes the whole channel.
        override fun close() = this@RemoteStream.close()
    }

    /**
     * Waits until the pipe's backlog is back within [HIGH_WATER]. As long as the backlog
     * keeps shrinking the wait goes on; if it does not shrink for [STALL_MS], the channel
     * is given up.
     */
    private fun waitRoom() {
        // The stall clock restarts only when the backlog shrinks; a backlog that holds steady or
        // grows keeps it running.
        var last = pipe.queued()
        var movedAt = System.nanoTime()
        while (last > HIGH_WATER) {
            Thread.sleep(5)
            val now = pipe.queued()
            if (now < last) {
                last = now
                movedAt = System.nanoTime()
            } else if ((System.nanoTime() - movedAt) / 1_000_000 > STALL_MS) {
                throw IOException("The channel to the printer stopped moving")
            }
        }
    }

    override fun close() {
        // Both input and output close through here, so this may run more than once; errors from
        // abort are dropped.
        runCatching { pipe.abort() }
    }

    companion object {
        /** Most plain bytes sealed into one message: a full chunk seals to [Noise.MAX_MESSAGE]. */
        const val CHUNK = Noise.MAX_PLAIN

        /**
         * Backlog in bytes above which sending waits, and the longest time in milliseconds
         * the backlog may stand still before the channel is given up.
         */
        const val HIGH_WATER = 1_048_576L
        /**
         * One minute.
         */
        const val STALL_MS = 60_000L

        private val rng = SecureRandom()

        /**
         * Opens a channel to the printer and makes the handshake. On failure the pipe is
         * aborted here.
         * Throws [RemoteRefusedException] carrying the [RemoteWire.Welcome] when the printer
         * refused, [RemoteOfflineException] and [RemoteBusyException] for the relay's close
         * codes [RemoteWire.CLOSE_OFFLINE] and [RemoteWire.CLOSE_LIMIT], and [IOException] otherwise.
         *
         * @param printerKey the printer's static key.
         * @param code the invite code, or null.
         */
        fun open(
            pipe: WsPipe,
            printerId: String,
            printerKey: ByteArray,
            me: RemoteIdentity,
            kind: RemoteKind,
            name: String,
            code: ByteArray?,
            timeoutMs: Long,
        ): Pair<RemoteStream, RemoteWire.Welcome> {
            val hs = Noise.Handshake(true, RemoteWire.prologue(printerId), me.privateKey, printerKey)
            val bind = ByteArray(32).also(rng::nextBytes)
            val msg1 = hs.write1(bind, RemoteWire.hello(kind, name, code))
            // The bind bytes are only needed to build msg1, so they are zeroed right after.
            bind.fill(0)
            pipe.send(msg1)

            // Wait for either the reply or a close of the channel, up to the deadline.
            val deadline = System.nanoTime() / 1_000_000 + timeoutMs
            var reply: ByteArray? = null
            var closed: WsEvent.Closed? = null
            while (reply == null && closed == null) {
                val left = deadline - System.nanoTime() / 1_000_000
                if (left <= 0) {
                    pipe.abort()
                    throw IOException("The printer did not answer through the relay in time")
                }
                when (val ev = pipe.take(left)) {
                    is WsEvent.Message -> reply = ev.bytes
                    is WsEvent.Closed -> closed = ev
                    // take gave up after left ms; the loop checks the deadline again.
                    null -> Unit
                }
            }
            // Reaching here with no reply means the channel was closed.
            if (reply == null) {
                pipe.abort()
                when {
                    closed?.code == RemoteWire.CLOSE_OFFLINE ->
                        throw RemoteOfflineException()

                    closed?.code == RemoteWire.CLOSE_LIMIT ->
                        throw RemoteBusyException()

                    // Refused without a reply: reported as a bad invite if one was sent.
                    closed?.code == RemoteWire.CLOSE_DENIED ->
                        throw RemoteRefusedException(
                            RemoteWire.Welcome(
                                if (code == null) RemoteVerdict.Unknown else RemoteVerdict.BadInvite, 0, 0, "", "",
                            ),
                        )

                    else ->
                        throw IOException("The relay closed the channel (${closed?.code ?: "no code"})", closed?.error)
                }
            }

            // read2 gives null when the reply does not check out against printerKey; otherwise the
            // payload and the two ciphers.
            val pair = hs.read2(reply)
            val welcome: RemoteWire.Welcome? = pair?.let { RemoteWire.parseWelcome(it.first) }
            if (pair == null || welcome == null) {
                pipe.abort()
                throw IOException("The answer did not come from this printer")
            }
            if (!welcome.open) {
                pipe.abort()
                throw RemoteRefusedException(welcome)
            }
            // From here the stream owns the pipe and aborts it when closed.
            return RemoteStream(pipe, pair.second.tx, pair.second.rx) to welcome
        }
    }
}
