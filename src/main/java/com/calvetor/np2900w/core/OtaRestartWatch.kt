package com.calvetor.np2900w.core

/**
 * Tracks a board that reported an update in progress (ota >= 1). If it then
 * vanishes, it is shown as restarting after the update for [WINDOW_MS] instead
 * of offline; once that window passes, it is offline.
 */
class OtaRestartWatch(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    // Monotonic milliseconds by default, so wall-clock changes cannot stretch or cut the window.
    @Volatile private var seen: Long? = null

    /** What to show right now for a probe that returned [b] (null = no answer). */
    fun publish(b: BoardInfo?): MachineState = if (b != null) {
        // Each answer restarts the window or clears it; an answer with ota null or 0 clears it.
        seen = if ((b.ota ?: 0) >= 1) now() else null
        MachineState.from(b)
    } else {
        val t = seen
        // Last seen at 10,000: no answer at 159,999 shows afterUpdate, at 160,000 offline.
        if (t != null && now() - t < WINDOW_MS) MachineState.afterUpdate else MachineState.offline
    }

    /** Forget any update seen earlier. */
    fun reset() { seen = null }

    companion object {
        const val WINDOW_MS = 150_000L
    }
}
