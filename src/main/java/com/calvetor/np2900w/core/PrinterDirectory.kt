package com.calvetor.np2900w.core

import java.io.Closeable
import java.text.Collator
import java.text.Normalizer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The network's view of the printers: who is there now, and how to show them.
 *
 * Each board found by a sweep is kept by its serial number and remembered in
 * the book. While a [watch] is held, this directory keeps asking the boards it
 * already knows, with a full sweep every [SWEEP_EVERY] ticks. A known board
 * that misses [DROP_AFTER] asks in a row is dropped.
 *
 * [sweepNow] and [found] can be driven by anyone. Two callbacks tell the
 * caller when to redraw: [changed] and [seen]. Boards heard only remotely do
 * not count.
 */
class PrinterDirectory(
    private val book: PrinterBook,
    private val probe: suspend (ip: String) -> BoardInfo?,
    private val sweepAll: suspend ((BoardInfo) -> Unit) -> Unit,
    private val chosen: () -> String,
    private val scope: CoroutineScope,
) {
    companion object {
        /** How many asks in a row a known board may miss before it is dropped. */
        const val DROP_AFTER = 3

        /** How many ticks between two sweeps. */
        const val SWEEP_EVERY = 15
    }

    /** One row of the screen. */
    data class Entry(val serial: String, val net: BoardInfo?, val name: String) {
        val online: Boolean get() = net != null
    }

    /**
     * Volatile so that a callback set on one thread is seen by the loop thread.
     */
    @Volatile var changed: (() -> Unit)? = null
    @Volatile var seen: ((BoardInfo) -> Unit)? = null
    /** Milliseconds between two ticks. */
    var tickMs: Long = 2000

    private val lock = Any()
    private val net = HashMap<String, BoardInfo>()          // by serial
    private val misses = HashMap<String, Int>()
    private var sweepingNow = false
    private var asking = false
    private var ticks = 0
    private var watchers = 0
    private var loop: Job? = null

    val sweeping: Boolean get() = synchronized(lock) { sweepingNow }

    /**
     * Runs the directory — a sweep now, then a tick every [tickMs] — for as
     * long as the returned handle is held. The loop runs while at least one
     * handle is open.
     */
    fun watch(): Watch {
        // Only the first open handle starts the loop, and it restarts the tick count.
        val start = synchronized(lock) {
            watchers++
            if (watchers == 1) ticks = 0
            watchers == 1
        }
        if (start) {
            // The interval is read once, so changing tickMs only affects loops started later.
            val every = tickMs
            val job = scope.launch(Dispatchers.IO) {
                sweepNow()
                while (isActive) {
                    delay(every)
                    tick()
                }
            }
            // The job is stored so that the last handle to close can cancel it.
            synchronized(lock) { loop = job }
        }
        return Watch()
    }

    private fun unwatch() {
        val stop = synchronized(lock) {
            // The count is clamped at zero, so an extra unwatch cannot make it negative.
            watchers = maxOf(0, watchers - 1)
            if (watchers == 0) {
                val current = loop
                loop = null
                current
            } else {
                null
            }
        }
        stop?.cancel()
    }

    /** One asking, or the sweep that takes its place when due. */
    private suspend fun tick() {
        // Sweeps reset ticks to 0, so the forced sweep falls on the 15th tick after the last
        // sweep, whether that sweep came from the loop or from a caller.
        val nth = synchronized(lock) { ++ticks }
        if (nth % SWEEP_EVERY == 0) sweepNow() else askKnown()
    }

    /** Records a board answering on the wire right now; remote ones are ignored. */
    fun found(board: BoardInfo) {
        // Live maps are keyed by upper-case serial, while the book gets the serial exactly as the
        // board gave it.
        if (!board.looksLikeNp2900w || board.viaRemote) return
        val serial = board.serial.uppercase()
        synchronized(lock) {
            net[serial] = board
            misses[serial] = 0
        }
        book.remember(board.serial, board.ip, board.host, board.name)
        seen?.invoke(board)
        changed?.invoke()
    }

    /**
     * Asks every board currently on the network for its present state, all
     * at once. A board that answers with its own serial is updated and
     * remembered in the book; one that does not is a miss, and [DROP_AFTER]
     * misses in a row drop it. Skipped while a sweep or another ask is running.
     */
    suspend fun askKnown() {
        val known: List<BoardInfo>
        synchronized(lock) {
            // Returning here leaves the lock, so an ask never overlaps a sweep or another ask.
            if (sweepingNow || asking) return
            asking = true
            known = net.values.toList()
        }
        // Any failure or cancellation while probing clears the asking flag before rethrowing, so
        // later asks are not blocked forever.
        val answers = try {
            coroutineScope {
                known.map { board ->
                    async { board.serial.uppercase() to probe(board.ip) }
                }.awaitAll().toMap()
            }
        } catch (e: Throwable) {
            synchronized(lock) { asking = false }
            throw e
        }
        val heard = ArrayList<BoardInfo>()
        var moved = false
        synchronized(lock) {
            for (board in known) {
                val serial = board.serial.uppercase()
                val reply = answers[serial]
                // A reply counts only if it carries the serial that was asked; a different board
                // answering at that address is treated as a miss.
                if (reply != null && reply.serial.equals(serial, true)) {
                    // changed fires only when a stored board compares unequal to its reply or is
                    // dropped.
                    if (net[serial] != reply) moved = true
                    net[serial] = reply
                    misses[serial] = 0
                    heard.add(reply)
                } else {
                    // With DROP_AFTER at 3, a board is kept after one or two misses in a row and
                    // removed on the third. Any good reply sets the count back to 0.
                    val missed = (misses[serial] ?: 0) + 1
                    if (missed >= DROP_AFTER) {
                        net.remove(serial)
                        misses.remove(serial)
                        moved = true
                    } else {
                        misses[serial] = missed
                    }
                }
            }
            asking = false
        }
        // Callbacks run outside the lock, so they may call back into this directory.
        for (board in heard) {
            book.remember(board.serial, board.ip, board.host, board.name)
            seen?.invoke(board)
        }
        if (moved) changed?.invoke()
    }

    /** Sweeps the network, recording every board found. Only one may run at a time. */
    suspend fun sweepNow() {
        val go = synchronized(lock) {
            if (sweepingNow) false else { sweepingNow = true; true }
        }
        if (!go) return
        // The callback runs once when the sweep starts and once when it ends, so sweeping can be
        // shown.
        changed?.invoke()
        try {
            sweepAll { board -> found(board) }
        } catch (e: Throwable) {
            // A failed sweep resets the same state as a finished one, so a later sweep can still
            // run.
            synchronized(lock) {
                sweepingNow = false
                ticks = 0
            }
            throw e
        }
        synchronized(lock) {
            sweepingNow = false
            ticks = 0
        }
        changed?.invoke()
    }

    /**
     * Every printer on the network now, the chosen one first, then the rest
     * by name, then by serial.
     */
    fun entries(): List<Entry> {
        // Names are built from a copy, so chosen() and the book are called without holding the
        // lock.
        val snapshot = synchronized(lock) { HashMap(net) }
        val chosenSerial = chosen().uppercase()
        // SECONDARY strength ignores case differences but still tells accents apart.
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        return snapshot.keys
            .map { serial ->
                val b = snapshot[serial]
                val name = nameOf(serial, b)
                Entry(serial, b, name)
            }
            .sortedWith(Comparator { x, y ->
                val xChosen = x.serial == chosenSerial
                val yChosen = y.serial == chosenSerial
                when {
                    xChosen != yChosen -> if (xChosen) -1 else 1
                    else -> {
                        val byName = collator.compare(x.name, y.name)
                        // The serial breaks name ties, so the order is total and stable.
                        if (byName != 0) byName else x.serial.compareTo(y.serial)
                    }
                }
            })
    }

    /** What is on the wire for this board right now, heard live. */
    fun net(serial: String): BoardInfo? = synchronized(lock) { net[serial.uppercase()] }

    /**
     * The name a board answers to, or failing any answer, the name the book
     * has for it — with a short tag after it only when another board has that
     * same name. The serial is a last resort.
     */
    fun nameOf(serial: String, board: BoardInfo? = null): String {
        val name = plainNameOf(serial, board)
        if (sameName(name, serial).isNotEmpty()) return "$name · ${tag(serial, board)}"
        return name
    }

    /** [nameOf] without the tag. */
    fun plainNameOf(serial: String, board: BoardInfo? = null): String {
        val answering = board ?: net(serial)
        if (answering != null) return answering.displayName
        val rec = book.known(serial)
        if (rec != null) {
            rec.displayName(serial.uppercase())?.let { return it }
        }
        return serial.uppercase()
    }

    /**
     * A short tag for the board: the last four characters of its short host
     * name, or failing that, of its serial.
     */
    fun tag(serial: String, board: BoardInfo? = null): String {
        val answering = board ?: net(serial)
        val host = answering?.host?.takeIf { it.isNotEmpty() } ?: book.known(serial)?.host ?: ""
        val text = BoardInfo.shortHost(host)
        // A short host of "office-7f3a" gives "7f3a".
        if (text.length >= 4) return text.takeLast(4)
        if (serial.length >= 4) return serial.takeLast(4).uppercase()
        // A serial shorter than four characters is returned as given, not upper-cased.
        return serial
    }

    /**
     * The other serials whose name matches this one, compared after NFC
     * normalization and trimming, ignoring case.
     */
    fun sameName(name: String, except: String): List<String> {
        fun fold(value: String) =
            Normalizer.normalize(value, Normalizer.Form.NFC).trim()
        val wanted = fold(name)
        val onNet = synchronized(lock) { net.keys.toList() }
        // Live and remembered serials are merged, upper-cased and deduplicated.
        val serials = (onNet + book.getAll().keys).map { it.uppercase() }.toSet()
        return serials
            .filter { !it.equals(except, true) && fold(plainNameOf(it)).equals(wanted, true) }
            .sorted()
    }

    /** The handle a watch hands back; closing it twice is closing it once. */
    inner class Watch : Closeable {
        private val done = AtomicBoolean(false)
        /**
         * compareAndSet makes sure unwatch runs once, even when close races across threads.
         */
        override fun close() { if (done.compareAndSet(false, true)) unwatch() }
    }
}
