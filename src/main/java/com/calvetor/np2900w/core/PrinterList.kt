package com.calvetor.np2900w.core

/**
 * The live list of printers found on the local network, keyed by upper-case
 * serial. The scan loop asks [tick] what to do next, reports full-sweep finds
 * through [found] and answers from known members through [answer].
 */
class PrinterList {

    enum class Action { AskKnown, Sweep }

    private var ticks = 0
    private val net = LinkedHashMap<String, BoardInfo>()
    // Consecutive missed answers per known member.
    private val misses = HashMap<String, Int>()

    /**
     * What the caller should scan next: the known set (every tick) or a full
     * sweep (every [SWEEP_EVERY]th tick) to pick up newcomers.
     */
    fun tick(): Action = synchronized(this) {
        // A sweep falls on ticks 15, 30, 45…; at TICK_MS pace that is every 30 s. After reload the
        // first tick is 1, so the next sweep is 15 ticks away.
        ticks++
        if (ticks % SWEEP_EVERY == 0) Action.Sweep else Action.AskKnown
    }

    /** Restart the tick count. */
    fun reload() { synchronized(this) { ticks = 0 } }

    /** A fresh full-sweep find: add or refresh the board and reset its misses. */
    fun found(b: BoardInfo) {
        synchronized(this) {
            // Keyed upper-case; the stored board keeps the serial's own casing.
            val key = b.serial.uppercase()
            net[key] = b
            misses[key] = 0
        }
    }

    /** The known set as one synchronized snapshot. */
    fun known(): List<BoardInfo> = synchronized(this) { net.values.toList() }

    /**
     * The known set sorted for a picker: this phone's own printer ([mine]) first,
     * then the rest by host nick (or serial when the nick is empty).
     */
    fun choices(mine: String): List<BoardInfo> = synchronized(this) {
        // Descending on the boolean puts true, the phone's own printer, first. The sort is stable,
        // so equal nicks keep discovery order.
        net.values.sortedWith(
            compareByDescending<BoardInfo> { it.serial.equals(mine, ignoreCase = true) }
                .thenBy { PrinterName.nick(it.host).ifEmpty { it.serial } },
        )
    }

    /** How many printers are known right now. */
    fun getSize(): Int = synchronized(this) { net.size }

    /**
     * A known member was asked and answered [reply] (null = no answer). A reply
     * with the same serial refreshes the member; anything else counts as a miss,
     * and after [DROP_AFTER] consecutive misses the member is dropped.
     */
    fun answer(asked: BoardInfo, reply: BoardInfo?) {
        synchronized(this) {
            val key = asked.serial.uppercase()
            // A member already dropped or cleared is not re-added by a late answer.
            if (!net.containsKey(key)) return      // no longer known — don't resurrect
            // A reply from a different serial, as when another device now holds that address,
            // counts as a miss.
            if (reply != null && reply.serial.equals(asked.serial, ignoreCase = true)) {
                net[key] = reply
                misses[key] = 0
            } else {
                // Misses go 1, 2, then the third reaches DROP_AFTER and the member is removed.
                val m = (misses[key] ?: 0) + 1
                if (m >= DROP_AFTER) {
                    // Its miss count goes too, so a later found starts clean.
                    net.remove(key)
                    misses.remove(key)
                } else {
                    misses[key] = m
                }
            }
        }
    }

    /** Forget every known printer. */
    fun clear() { synchronized(this) { net.clear(); misses.clear() } }

    companion object {
        // A full sweep every 15th tick.
        const val SWEEP_EVERY = 15

        // Scan loop pace.
        const val TICK_MS = 2000L
        // A known member that misses this many answers in a row is dropped.
        const val DROP_AFTER = 3
    }
}
