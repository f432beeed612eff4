package com.calvetor.np2900w.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Warns when a printer's reported uptime shows that it restarted.
 *
 * Each sample holds `(printer uptime, phone clock)`. A later reading is
 * consistent with an earlier one when
 *
 *   later value + [SLACK_S] is at least earlier value + elapsed since.
 *
 * Anything below that means the uptime counter started over.
 */
object PrinterRestarts {
    /** Seconds of tolerance before a shortfall in uptime counts as a restart. */
    const val SLACK_S = 20L

    /** serial -> printer uptime, phone clock at the same instant. */
    private val last = HashMap<String, Pair<Long, Long>>()

    /**
     * Records `(uptime, now)`. Returns true (and logs via [Log]) if the uptime
     * shows the printer restarted since the last read. [nowMs] defaults to the
     * current time.
     */
    fun observe(serial: String, uptimeSeconds: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Blank serials and non-positive uptimes are neither recorded nor compared, so they never
        // reset the stored baseline.
        if (serial.isEmpty() || uptimeSeconds <= 0) return false
        // Serials that differ only in letter case share one entry.
        val key = serial.uppercase()
        synchronized(last) {
            val prev = last[key]
            var restarted = false
            if (prev != null) {
                val (was, atMs) = prev
                // Elapsed time keeps fractional seconds. Example: 1000 s recorded, read 60 s
                // later, expects 1060, so any uptime below 1040 counts as a restart.
                restarted = uptimeSeconds + SLACK_S < was + (nowMs - atMs) / 1000.0
                if (restarted) {
                    val f = SimpleDateFormat("HH:mm:ss", Locale.US)
                    // The restart time is estimated as now minus the current uptime.
                    Log.warn(
                        "printer ${serial} restarted at about " +
                            f.format(Date(nowMs - 1000 * uptimeSeconds)) +
                            " (running $uptimeSeconds s now, $was s at " +
                            f.format(Date(atMs)) + ")",
                    )
                }
            }
            // Stored even after a restart, so the next read compares against the new counter.
            last[key] = uptimeSeconds to nowMs
            return restarted
        }
    }

    /** Forgets every recorded reading. */
    internal fun reset() = synchronized(last) { last.clear() }
}
